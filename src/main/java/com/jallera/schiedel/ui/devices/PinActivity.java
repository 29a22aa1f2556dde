/*
 * Collects a four-digit PIN for the Bluetooth device passed in the "device" extra and returns the
 * device and the PIN with RESULT_OK. The digit fields cannot take focus, so key presses reach the
 * activity itself: onKeyDown shifts digits in from the right, delete shifts them back out, and
 * tapping a field only toggles the soft keyboard. The save text or an Enter key release joins the
 * four fields into the PIN and finishes the page.
 */
package com.jallera.schiedel.ui.devices;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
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
import com.jallera.schiedel.utils.Utils;

public class PinActivity extends AppCompatActivity {

    private Utils mUtils;
    private TextView mSaveButton;

    private EditText firstNumber;
    private EditText secondNumber;
    private EditText thirdNumber;
    private EditText fourthNumber;

    private InputMethodManager imm;

    private BluetoothDevice mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);


        mUtils = new Utils();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without a device there is nothing to return, so the page closes; finish does not stop
        // the rest of onCreate from running.
        mDevice = getIntent().getParcelableExtra("device");

        if (mDevice == null) {
            finish();
        }

        // Set the variables values and elements
        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });
        mSaveButton.setVisibility(View.VISIBLE);

        setTexts();
        setInputListeners()
        ;
        // Set this class as the listener for the back button and the navbar menu clicks
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        // The keyboard is shown on open because no field can take focus, and digits arrive only as
        // key events.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    }

    private void saveValue() {
        // Joins the four field texts in order; e.g. fields 1, 2, 3, 4 give "1234".
        String pin = "" + firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() + fourthNumber.getText();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("device", mDevice);
        resultIntent.putExtra("pin", pin);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    // Function to set the elements
    private void setTexts() {
        TextView titleText  = findViewById(R.id.titleText);

        TextView titleInput = findViewById(R.id.codeTextTitle);
        TextView codeInput  = findViewById(R.id.codeText);

        titleText.setText(getString(R.string.device_pin_title));

        titleInput.setText(getString(R.string.device_pin_title));
        codeInput.setText(getString(R.string.device_pin_description));
    }

    private void setInputListeners() {
        firstNumber = findViewById(R.id.firstNumber);
        secondNumber = findViewById(R.id.secondNumber);
        thirdNumber = findViewById(R.id.thirdNumber);
        fourthNumber = findViewById(R.id.fourthNumber);

        // With focus disabled, no field takes typed keys itself; the digits go to onKeyDown, which
        // places them.
        firstNumber.setFocusable(false);
        secondNumber.setFocusable(false);
        thirdNumber.setFocusable(false);
        fourthNumber.setFocusable(false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        };

        firstNumber.setOnClickListener(listener);
        secondNumber.setOnClickListener(listener);
        thirdNumber.setOnClickListener(listener);
        fourthNumber.setOnClickListener(listener);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both top-row and numpad digit keys count, and the key code is turned into its digit by
        // getNumberFromKey.
        if (
            (keyCode>= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) ||
            (keyCode>= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
        ) {
            // This is a number, store it
            insertInputNumber("" + mUtils.getNumberFromKey(keyCode));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            removeInputNumber();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // Enter is caught on key release and saves directly, before the normal dispatch.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    saveValue();
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }


    private void insertInputNumber(String number) {
        // A digit is accepted only while the first field reads "0"; e.g. 0,0,1,2 plus 3 becomes
        // 0,1,2,3, and any further digit is ignored.
        if (!firstNumber.getText().toString().equals("0")) {
            return;
        } else {
            firstNumber.setText(secondNumber.getText());
            secondNumber.setText(thirdNumber.getText());
            thirdNumber.setText(fourthNumber.getText());
            fourthNumber.setText(number);
        }
    }

    private void removeInputNumber() {
            // Drops the last digit by shifting everything right and refills the first field with
            // "0"; e.g. 0,1,2,3 becomes 0,0,1,2.
            fourthNumber.setText(thirdNumber.getText());
            thirdNumber.setText(secondNumber.getText());
            secondNumber.setText(firstNumber.getText());
            firstNumber.setText("0");
    }
}
