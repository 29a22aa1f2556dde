/*
 * Shows a random four-digit challenge and opens ParametersActivity only when the user enters the
 * sum of its digits plus one. Digits go into four non-focusable fields: onKeyDown shifts digits in
 * and out, and Enter or the open button runs checkValue. A wrong answer zeros the fields and draws
 * a new challenge. While the screen is in the foreground, it also keeps polling running for
 * PROPERTIES.
 */
package com.jallera.schiedel.ui.advanced;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.schiedel.R;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

import java.util.Random;

public class ParametersPasswordActivity extends AppCompatActivity {

    /**
     * The same parameter keys as ParametersActivity without its last three; this screen registers
     * no receiver, so it only starts and stops polling them.
     */
    private static final String[] PROPERTIES = {
        "t-1",
        "t-10",
        "tE1",
        "tE2",
        "kk",
        "Fm-1",
        "Fm-3",
        "ncs",
        "kcs",
        "tS1",
        "CS1",
        "CS2",
        "td2",
        "ktd",
        "k-0",
        "k-1",
        "k-2",
        "k-3",
        "k-4",
        "k-5",
        "k-6",
        "k-7",
        "k-8",
        "k-9",
        "k-10",
        "td1",
        "k-11",
        "k-12",
        "k-13",
        "k-14",
        "k-15",
        "k-16",
        "k-17",
        "k-18",
        "E-C",
        "k-E",
        "EEC",
        "E-o",
        "t-s",
        "E-s",
        "kbf",
        "ksb",
        "kbo",
        "Edi",
        "Edo"
    };

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private TextView mSaveButton;
    private EditText firstNumber;
    private EditText secondNumber;
    private EditText thirdNumber;
    private EditText fourthNumber;

    private InputMethodManager imm;

    /**
     * The challenge number is always 1000..9999 once generateRandomValue has run, and onCreate
     * calls it before anything reads the value.
     */
    private int mMainValue = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        globalAssistant = ((GlobalAssistant) getApplicationContext());
        mUtils = new Utils();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setText(getString(R.string.open));
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkValue();
            }
        });
        mSaveButton.setVisibility(View.VISIBLE);

        generateRandomValue();
        setInputListeners();
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(this);
        startCommunication();
    }

    /**
     * Starts new communication by setting and reading properties
     */
    private void startCommunication()
    {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void checkValue()
    {
        // The four field texts are joined and parsed as one number, so leading zeros drop out and
        // "0015" becomes 15. Text that is not a valid integer makes the method return without
        // resetting anything.
        int value = -1;

        try
        {
            value = Integer.parseInt("" + firstNumber.getText() + secondNumber.getText()
                                        + thirdNumber.getText() + fourthNumber.getText());
        }
        catch (NumberFormatException nfe)
        {
            return;
        }

        // For example, challenge 4721 has digit sum 4+7+2+1 = 14, so the answer is 15, entered as
        // 0,0,1,5. Because the challenge is 1000..9999, the answer is always 2..37.
        if (value == sumDigits(mMainValue) + 1)
        {
            startActivity(new Intent(this, ParametersActivity.class));
        }
        else
        {
            // Resetting to "0" also restores the state that insertInputNumber needs before it will
            // accept digits.
            fourthNumber.setText("0");
            thirdNumber.setText("0");
            secondNumber.setText("0");
            firstNumber.setText("0");

            generateRandomValue();
        }
    }

    private void generateRandomValue()
    {
        Random rand = new Random();
        // nextInt(9000) returns 0..8999, so the challenge is always 1000..9999 and shows as four
        // digits.
        mMainValue = rand.nextInt(9000) + 1000;
        setTexts();
    }

    /**
     * Sets text captions
     */
    private void setTexts()
    {
        TextView titleText = findViewById(R.id.titleText);
        TextView codeTitleText = findViewById(R.id.codeTextTitle);
        TextView codeText = findViewById(R.id.codeText);

        titleText.setText(getString(R.string.parameters));
        codeTitleText.setText(String.format("%04d", mMainValue));
        codeText.setText(getString(R.string.parameters_pass_description));
    }

    /**
     * Sets the click listeners for input views
     */
    private void setInputListeners()
    {
        firstNumber = findViewById(R.id.firstNumber);
        secondNumber = findViewById(R.id.secondNumber);
        thirdNumber = findViewById(R.id.thirdNumber);
        fourthNumber = findViewById(R.id.fourthNumber);

        // Because the fields cannot take focus, they do not consume typed keys, which then reach
        // this activity's onKeyDown.
        firstNumber.setFocusable(false);
        secondNumber.setFocusable(false);
        thirdNumber.setFocusable(false);
        fourthNumber.setFocusable(false);

        View.OnClickListener inputListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.toggleSoftInput(
                        InputMethodManager.SHOW_IMPLICIT
                        ,0
                );
            }
        };

        firstNumber.setOnClickListener(inputListener);
        secondNumber.setOnClickListener(inputListener);
        thirdNumber.setOnClickListener(inputListener);
        fourthNumber.setOnClickListener(inputListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Both top-row digits and numeric keypad digits are accepted and consumed, with the digit
        // taken from mUtils.getNumberFromKey; Delete removes the last digit.
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9))
        {
            insertInputNumber(mUtils.getNumberFromKey(keyCode) + "");
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            removeInputNumber();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        try
        {
            // Enter is acted on at key-up; any exception thrown while checking is swallowed, and
            // the event is reported as unhandled.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
            {
                checkValue();
                return true;
            }
        }
        catch (Exception ignored)
        {
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Inserts a new digit and shifts existing digits to the right
     * @param value  New value
     */
    private void insertInputNumber(String value)
    {
        // Digits enter at the right and move left: from 0,0,0,0, typing 1 and then 5 gives 0,0,0,1
        // and then 0,0,1,5. Once the first field holds anything but "0", further digits are
        // ignored, which caps input at four digits.
        if (!firstNumber.getText().toString().equals("0"))
        {
            return;
        }

        firstNumber.setText(secondNumber.getText());
        secondNumber.setText(thirdNumber.getText());
        thirdNumber.setText(fourthNumber.getText());
        fourthNumber.setText(value);
    }

    /**
     * Removes an existing digit and shifts existing value payload to the right
     */
    private void removeInputNumber()
    {
        // This undoes one insert: 0,0,1,5 becomes 0,0,0,1, and the first field always refills with
        // "0".
        fourthNumber.setText(thirdNumber.getText());
        thirdNumber.setText(secondNumber.getText());
        secondNumber.setText(firstNumber.getText());
        firstNumber.setText("0");
    }

    /**
     * Calculates the sum of digits
     * @param num    Value
     * @return int   Sum of digits
     */
    private int sumDigits(int num) {
        int res = 0;
        // Zero or a negative input returns 0; for 4721 the loop adds 1, 2, 7 and 4 to reach 14.
        while(num > 0) {
            res += num % 10;
            num /= 10;
        }
        return res;
    }
}
