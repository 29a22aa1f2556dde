/*
 * Gates the advanced settings behind a four-digit code typed into four digit fields. Keys reach
 * onKeyDown, which shifts digits left on entry and right on delete; Enter or the login button runs
 * checkPassword, which joins the fields and compares them with mPassword. While resumed the screen
 * listens for broadcasts and has GlobalAssistant poll MAIN_PROPERTY, whose value replaces the
 * expected code and reveals the login button. A match sets the advanced access flag and opens
 * AdvancedSettingsActivity.
 */
package com.jallera.schiedel.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jallera.schiedel.R;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

public class AdvancedSettingsInputActivity extends AppCompatActivity {

    private static final String MAIN_PROPERTY = "cAdvancedPassword";
    private static final String MAIN_PASSWORD = "6891";
    private static final String[] PROPERTIES = {MAIN_PROPERTY};
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
    private EditText firstNumber;
    private EditText secondNumber;
    private EditText thirdNumber;
    private EditText fourthNumber;
    private GlobalAssistant globalAssistant;
    private InputMethodManager imm;
    private Activity mActivity;
    private Utils mUtils;
    private TextView mSaveButton;
    private IntentFilter mGattIntentFilter;
    /**
     * Starts as the built-in code and is replaced in dataReceived, so which code works depends on
     * whether the device value has arrived.
     */
    private String mPassword = MAIN_PASSWORD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mUtils = new Utils();
        mActivity = this;

        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setText(getString(R.string.login));
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });

        setTexts();
        setInputListeners();

        // Toolbar buttons
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        // Keeps the soft keyboard up, since the fields cannot take focus and typing goes through
        // onKeyDown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling stops before the receiver is removed; this unregister pairs with the register in
        // onResume, and without that registration it would throw IllegalArgumentException.
        globalAssistant.stopGettingProperties();

        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(this);

        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Polling starts only after the receiver is registered, so replies have somewhere to
        // arrive.
        startCommunication();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so back from Home does not return to
        // this screen or the menu before it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        finish();
    }

    private void checkPassword() {
        String passwordAttempt;
        try {
            // Fields are joined as text, so 0, 4, 2 and 7 give 0427; an empty field adds nothing
            // and shortens the attempt.
            passwordAttempt = firstNumber.getText() + "" + secondNumber.getText() + "" +
                    thirdNumber.getText() + "" + fourthNumber.getText();
        } catch (NumberFormatException e) {
            return;
        }

        if (passwordAttempt.equals(mPassword)) {
            // The flag lets the main menu skip this screen on later visits.
            globalAssistant.setAdvancedAccess(true);
            Intent intent = new Intent(mActivity, AdvancedSettingsActivity.class);
            mActivity.startActivity(intent);
        } else {
            // A wrong code resets every field to 0, which also lets insertInputNumber accept
            // digits again.
            fourthNumber.setText("0");
            thirdNumber.setText("0");
            secondNumber.setText("0");
            firstNumber.setText("0");
        }
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView codeTextTitle = findViewById(R.id.codeTextTitle);
        TextView codeText = findViewById(R.id.codeText);

        titleText.setText(R.string.advanced_settings);

        codeTextTitle.setText(R.string.enter_key);
        codeText.setText(R.string.technical_menu_pass);
    }

    private void setInputListeners() {
        firstNumber = findViewById(R.id.firstNumber);
        secondNumber = findViewById(R.id.secondNumber);
        thirdNumber = findViewById(R.id.thirdNumber);
        fourthNumber = findViewById(R.id.fourthNumber);

        // Non-focusable fields never take key input themselves, so digit and delete keys fall
        // through to onKeyDown.
        firstNumber.setFocusable(false);
        secondNumber.setFocusable(false);
        thirdNumber.setFocusable(false);
        fourthNumber.setFocusable(false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        };
        firstNumber.setOnClickListener(onClickListener);
        secondNumber.setOnClickListener(onClickListener);
        thirdNumber.setOnClickListener(onClickListener);
        fourthNumber.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Top-row and numpad digits are both accepted and converted by getNumberFromKey; returning
        // true consumes the key.
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
            insertInputNumber(mUtils.getNumberFromKey(keyCode) + "");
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
            // Enter acts only at key-up, so one press checks the code once; it is consumed here
            // and never reaches the views.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                checkPassword();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Shift register: a digit enters at the right and the others move left, but only while the
     * first field is still 0. From 0000, typing 1 then 2 gives 0001 and 0012; after 1234 further
     * digits are ignored.
     */
    private void insertInputNumber(String newNumber) {
        if (!firstNumber.getText().toString().equals("0")) return;
        firstNumber.setText(secondNumber.getText());
        secondNumber.setText(thirdNumber.getText());
        thirdNumber.setText(fourthNumber.getText());
        fourthNumber.setText(newNumber);
    }

    /**
     * Moves every digit one field right, dropping the last and putting 0 first, so 0427 becomes
     * 0042.
     */
    private void removeInputNumber() {
        fourthNumber.setText(thirdNumber.getText());
        thirdNumber.setText(secondNumber.getText());
        secondNumber.setText(firstNumber.getText());
        firstNumber.setText("0");
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey")) return;
        if (!intent.getStringExtra("propertyKey").equals(MAIN_PROPERTY)) return;

        // Zero-pads to four digits, so a device value of 57 becomes 0057 and can match the four
        // joined fields.
        mPassword = String.format("%04d", intent.getIntExtra("value", 0));
        mSaveButton.setVisibility(View.VISIBLE);
    }
}
