/*
 * Edits one numeric BLE property as four single-digit fields. On resume it registers for data
 * broadcasts and asks the global assistant to read that property. Each reading is zero-padded to
 * four digits and spread over the fields. Digit and delete keys shift the digits left or right,
 * stop further reads so a reading cannot overwrite the edit, and show the save button. Save or
 * Enter joins the four digits, parses them and writes the number through the assistant, and
 * onPause stops the reads and unregisters the receiver.
 */
package com.jallera.schiedel.ui.advanced;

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
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

public class SingleValueActivity extends AppCompatActivity {

    private InputItem mInputItem;
    private BLEProperty mMainProperty;
    private String mMainPropertyName;

    // BLE view items
    private EditText firstNumber;
    private EditText secondNumber;
    private EditText thirdNumber;
    private EditText fourthNumber;
    private TextView mSaveButton;
    /**
     * Needed because the digit fields are not focusable and so never raise the keyboard on their
     * own.
     */
    private InputMethodManager imm;

    // BLE data
    private IntentFilter mGattIntentFilter;
    private String[] mProperties;

    // global app objects
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);

        // instanciate global objects
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // fecth property parameter
        mInputItem = getIntent().getParcelableExtra("inputItem");

        // Without an item there is no property to read or write.
        if (mInputItem == null) {
            finish();
            return;
        }

        // get property parameters
        BLEProperties properties = new BLEProperties();
        mMainPropertyName = mInputItem.getPropertyName();
        mMainProperty = properties.getProperty(mMainPropertyName);
        mProperties = new String[]{mMainPropertyName};

        // create specific filters for BLE lib
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        // set click listener for action button
        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });

        setTexts();
        setInputListeners();

        // set back and menu listeners
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        // Keeps the keyboard up from the start, since typed digits arrive through onKeyDown and
        // not through a focused field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // stop properties and remove receiver when pause
    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    // send properties and register receiver when resume
    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    /**
     * With fields 0, 1, 2 and 5, the joined string "0125" parses to 125. If parsing fails, the
     * method returns with the button already hidden and nothing written.
     */
    private void saveValue() {

        // hide action button
        mSaveButton.setVisibility(View.GONE);

        // save value
        int value;
        try {

            // get numeric string
            String inputNumber = "" + firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() + fourthNumber.getText();
            value = Integer.parseInt(inputNumber);

        } catch (NumberFormatException nfe) {
            return;
        }
        globalAssistant.writeData(mMainProperty, value);
    }

    private void setTexts() {

        TextView titleTextView = findViewById(R.id.titleText);
        TextView codeTitle = findViewById(R.id.codeTextTitle);

        // set title and description
        titleTextView.setText(mInputItem.getTitle());
        codeTitle.setText(mInputItem.getDescription());
    }

    private void setInputListeners() {

        firstNumber     = findViewById(R.id.firstNumber);
        secondNumber    = findViewById(R.id.secondNumber);
        thirdNumber     = findViewById(R.id.thirdNumber);
        fourthNumber    = findViewById(R.id.fourthNumber);

        // Unfocusable fields cannot take typed text, so every key reaches the activity's
        // onKeyDown, which keeps the shifting logic as the only way to change the digits.
        firstNumber.setFocusable(false);
        secondNumber.setFocusable(false);
        thirdNumber.setFocusable(false);
        fourthNumber.setFocusable(false);

        // toggle soft keyboard when a number is clicked
        View.OnClickListener inputClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on any digit shows or hides the keyboard in turn.
                imm.toggleSoftInput(1, 0);
            }
        };
        firstNumber.setOnClickListener(inputClickListener);
        secondNumber.setOnClickListener(inputClickListener);
        thirdNumber.setOnClickListener(inputClickListener);
        fourthNumber.setOnClickListener(inputClickListener);
    }

    // onkey down method
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // check if keycode is number
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {

            // get number key
            insertInputNumber(mUtils.getNumberFromKey(keyCode) + "");
            return false;
        }

        // delete key
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            removeInputNumber();
            return false;
        }

        // Keys other than digits and delete, such as back, keep their default handling.
        return super.onKeyDown(keyCode, event);
    }

    // dispatchKeyEvent method
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // enter key
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                saveValue();
                return true;
            }
        } catch (Exception e) {
            // An exception while saving drops the event with false instead of passing it to the
            // default dispatch.
            return false;
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * The leading-zero check caps the input at four digits. For example, 0125 plus key 7 becomes
     * 1257, and later digits are ignored while the first field holds 1.
     */
    private void insertInputNumber(String key) {

        // check first number
        if (!firstNumber.getText().toString().equals("0")) return;

        // stop getting property
        globalAssistant.stopGettingProperties();

        // change value
        mSaveButton.setVisibility(View.VISIBLE);
        firstNumber.setText(secondNumber.getText());
        secondNumber.setText(thirdNumber.getText());
        thirdNumber.setText(fourthNumber.getText());
        fourthNumber.setText(key);
    }


    /**
     * Shifts the digits right and refills the front with 0, so 1257 becomes 0125. Repeated deletes
     * end at 0000.
     */
    private void removeInputNumber() {

        // stop getting property
        globalAssistant.stopGettingProperties();

        // change value
        mSaveButton.setVisibility(View.VISIBLE);
        fourthNumber.setText(thirdNumber.getText());
        thirdNumber.setText(secondNumber.getText());
        secondNumber.setText(firstNumber.getText());
        firstNumber.setText("0");
    }





    /**
     * GATT COMMUNICATION
     */

    // property communication
    private void startCommunication() {
        globalAssistant.setCurrentProperties(mProperties);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {

        // if valid extras
        if(!intent.hasExtra("value")
                || !intent.hasExtra("propertyKey")) return;

        // check if key equal to main key
        String propertyKey = intent.getStringExtra("propertyKey");
        // The receiver gets broadcasts for every property, and only readings of this screen's
        // property update the digits.
        if(!propertyKey.equals(mMainPropertyName)) return;

        // update view
        String stringValue = String.format("%04d", intent.getIntExtra("value",0));
        firstNumber.setText(Character.toString(stringValue.charAt(0)));
        secondNumber.setText(Character.toString(stringValue.charAt(1)));
        thirdNumber.setText(Character.toString(stringValue.charAt(2)));
        fourthNumber.setText(Character.toString(stringValue.charAt(3)));
    }

    // broadcast receiver for blutooth events
    // - data available
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
