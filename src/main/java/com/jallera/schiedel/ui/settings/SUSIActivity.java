/*
 * Displays a SUSI reading from the device as a signed decimal, together with three status LEDs,
 * both fed by BLE data broadcasts. onResume registers a receiver and has GlobalAssistant poll
 * three keys; onPause stops polling and unregisters the receiver. dataReceived stores the reading
 * or the status code in fields and calls setData. setData writes the number text and, only while
 * shouldUpdateLEDS is set, maps statusValue through getLEDStatuses to a colour and a blink speed
 * for each LED. A SUSI value equal to OFF closes the screen.
 */
package com.jallera.schiedel.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jallera.schiedel.R;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ResizeTextView;
import com.jallera.schiedel.utils.Utils;

import java.util.Random;

public class SUSIActivity extends AppCompatActivity {

    /**
     * LED state codes: OK and ERROR are steady, the _SLOW and _FAST variants blink. OFF is also
     * compared against the SUSI on/off property.
     */
    public static final int OFF = 0;
    public static final int OK = 1;
    public static final int ERROR = 2;
    public static final int OK_SLOW = 3;
    public static final int OK_FAST = 4;
    public static final int ERROR_SLOW = 5;
    public static final int ERROR_FAST = 6;
    private static final String SUSI = "cSusi";
    private static final String SUSI_STATUSES = "cSusiStatuses";
    private static final String SUSI_VALUE = "cSusiValue";
    private static final String[] PROPERTIES = {
            SUSI,
            SUSI_VALUE,
            SUSI_STATUSES
    };
    private Utils mUtils;
    private GlobalAssistant globalAssistant;
    private RelativeLayout mStatus1RL;
    private RelativeLayout mStatus2RL;
    private RelativeLayout mStatus3RL;
    private TextView mOperatorTV;
    private TextView mValueLeftTV;
    private TextView mValueRightTV;
    private ResizeTextView mLabel1TV;
    private ResizeTextView mLabel2TV;
    private ResizeTextView mLabel3TV;
    /**
     * The reading in whole units with its fraction; valueMod holds only its tenths digit, with no
     * sign.
     */
    private double value = 0;
    private int valueMod = 0;
    private IntentFilter mGattIntentFilter;
    /**
     * -1 means no status has arrived yet. getLEDStatuses maps it to all OFF, and any first code
     * from 0 to 15 differs from it, so the LEDs get redrawn.
     */
    private int statusValue = -1;
    /**
     * Cleared by value-only updates, so setData then leaves the LED colours and animations
     * untouched.
     */
    private boolean shouldUpdateLEDS = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_susi);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        mOperatorTV = findViewById(R.id.susiOperatorTV);
        mValueLeftTV = findViewById(R.id.susiLeftValueTV);
        mValueRightTV = findViewById(R.id.susiRightValueTV);
        mStatus1RL = findViewById(R.id.susiValue1RL);
        mStatus2RL = findViewById(R.id.susiValue2RL);
        mStatus3RL = findViewById(R.id.susiValue3RL);

        mLabel1TV = findViewById(R.id.susiLabel1TV);
        mLabel2TV = findViewById(R.id.susiLabel2TV);
        mLabel3TV = findViewById(R.id.susiLabel3TV);

        setTexts();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    private void setFakeData() {
        value = (new Random().nextDouble() * 19) + 11;
        shouldUpdateLEDS = true;
        setData();
        statusValue++;
        if (statusValue > 15) statusValue = 0;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setFakeData();
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The key list is given to GlobalAssistant before polling starts, in the same order
        // startCommunication uses in the auto/manual screen.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.susi);
        subtitleText.setText(R.string.user_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String property = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            switch (property) {

                case SUSI:
                    // A SUSI value of 0 leaves the screen the same way the back key does.
                    if (value == OFF)
                        super.onBackPressed();
                    break;

                case SUSI_STATUSES:
                    // A repeated status code skips the LED redraw. A redraw would clear and
                    // restart every blink animation on each poll.
                    shouldUpdateLEDS = statusValue != value;
                    statusValue = value;
                    setData();
                    break;

                case SUSI_VALUE:
                    shouldUpdateLEDS = false;
                    // The value arrives in tenths; keep the fraction so the sign of values between -1 and 0 is kept
                    this.value = value / 10.0;
                    // For example, a raw value of -123 gives this.value -12.3 and valueMod 3.
                    valueMod = Math.abs(value % 10);
                    setData();
                    break;
            }
        }

    }

    private void setData() {
        // Built from three parts. -12.3 with valueMod 3 shows "-", "12," and "3"; the int cast
        // truncates toward zero, so -12.3 becomes -12 before abs.
        mOperatorTV.setText(String.format("%s", (value < 0) ? "-" : "+"));
        mValueLeftTV.setText(String.format("%d,", Math.abs((int) value)));
        mValueRightTV.setText(String.format("%d", valueMod));
        // Skipped after a value-only update, so a running blink animation continues without
        // restarting.
        if (!shouldUpdateLEDS) return;
        int[] statuses = getLEDStatuses();
        setLEDStyle(mStatus1RL, statuses[0]);
        setLEDStyle(mStatus2RL, statuses[1]);
        setLEDStyle(mStatus3RL, statuses[2]);
        setLEDAnimation(mStatus1RL, statuses[0]);
        setLEDAnimation(mStatus2RL, statuses[1]);
        setLEDAnimation(mStatus3RL, statuses[2]);
    }

    // Maps the device status code to the state of each of the three LEDs
    private int[] getLEDStatuses() {
        // Each entry lists the LEDs from left to right. Any code outside 0 to 15, including the
        // initial -1, keeps the all-OFF default. For example, code 9 gives steady green outer LEDs
        // and a fast red blink in the middle.
        int[] statuses = {OFF, OFF, OFF};
        switch (statusValue) {
            case 0:
                statuses = new int[]{OFF, OFF, OFF};
                break;
            case 1:
                statuses = new int[]{OFF, OFF, ERROR};
                break;
            case 2:
                statuses = new int[]{OK_SLOW, OFF, OFF};
                break;
            case 3:
                statuses = new int[]{OFF, OK_SLOW, OFF};
                break;
            case 4:
                statuses = new int[]{OFF, OFF, OK_SLOW};
                break;
            case 5:
                statuses = new int[]{OK_SLOW, OK_SLOW, OK_SLOW};
                break;
            case 6:
                statuses = new int[]{OK, OFF, OK};
                break;
            case 7:
                statuses = new int[]{OK, OK_FAST, OK};
                break;
            case 8:
                statuses = new int[]{OK, OK, OK};
                break;
            case 9:
                statuses = new int[]{OK, ERROR_FAST, OK};
                break;
            case 10:
                statuses = new int[]{ERROR, OFF, ERROR};
                break;
            case 11:
                statuses = new int[]{ERROR_SLOW, OFF, ERROR};
                break;
            case 12:
                statuses = new int[]{OFF, ERROR_SLOW, ERROR};
                break;
            case 13:
                statuses = new int[]{OFF, OFF, ERROR_SLOW};
                break;
            case 14:
                statuses = new int[]{ERROR_FAST, ERROR_FAST, ERROR_FAST};
                break;
            case 15:
                statuses = new int[]{ERROR_SLOW, ERROR_SLOW, ERROR_SLOW};
                break;

        }
        return statuses;
    }

    private void setLEDStyle(RelativeLayout mStatusRL, int value) {
        Drawable drawableWhite = getResources().getDrawable(R.drawable.white_circle);
        Drawable drawableGreen = getResources().getDrawable(R.drawable.green_circle);
        Drawable drawableRed = getResources().getDrawable(R.drawable.red_circle);

        // A value outside the seven state codes leaves the background unchanged.
        switch (value) {
            case OFF:
                mStatusRL.setBackground(drawableWhite);
                break;
            case OK_SLOW:
            case OK_FAST:
            case OK:
                mStatusRL.setBackground(drawableGreen);
                break;
            case ERROR:
            case ERROR_SLOW:
            case ERROR_FAST:
                mStatusRL.setBackground(drawableRed);
                break;
        }
    }

    private void setLEDAnimation(RelativeLayout mStatusRL, int value) {
        // Stops any earlier blink first so that a new state fully replaces it.
        mStatusRL.clearAnimation();

        long duration = 0;
        switch (value) {
            case OK_SLOW:
            case ERROR_SLOW:
                duration = 500;
                break;
            case OK_FAST:
            case ERROR_FAST:
                duration = 250;
                break;
        }

        // Steady states restore full opacity; otherwise an LED could stay at a partial alpha.
        if (duration == 0) {
            mStatusRL.setAlpha(1);
            return;
        }

        // Fades the LED from transparent to opaque over duration ms after a duration ms offset,
        // repeating indefinitely. For example, OK_SLOW uses 500 ms and OK_FAST uses 250 ms.
        AlphaAnimation blinkAnimation = new AlphaAnimation(0, 1);
        blinkAnimation.setStartOffset(duration);
        blinkAnimation.setDuration(duration);
        blinkAnimation.setRepeatCount(AlphaAnimation.INFINITE);
        mStatusRL.setVisibility(View.VISIBLE);
        mStatusRL.startAnimation(blinkAnimation);
    }

    /**
     * Delivers each matching broadcast to dataReceived, only between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
