/*
 * Drives a live scheme screen. A fan icon spins while the relay status is active, and three labels
 * (top container, bottom container, stove) each show the temperature of whichever of three sensors
 * the cSchemeData bit field assigns to them. While in the foreground, the activity asks the
 * application-wide GlobalAssistant to poll a fixed set of property keys and listens for the
 * resulting data-available broadcasts. Each broadcast is dispatched by key: cSensorError decides
 * which sensors count as usable, temperature keys update cached readings, and cSchemeData
 * refreshes the three labels from those caches. Tapping a label opens
 * SchemeSelectionSensorActivity for that position.
 */
package com.jallera.schiedel.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

public class SchemeActivity extends AppCompatActivity {

    private static final String PT1 = "_vPtTempDec1";
    private static final String PT2 = "_vPtTempDec2";
    private static final String PT3 = "_vPtTempDec3";
    private static final String RELAY_STATUS = "_RelayStatus";
    /**
     * Keys handed to GlobalAssistant for polling while this screen is resumed; dataReceived reacts
     * only to some of them.
     */
    private static final String[] PROPERTIES = {"cSensorError", RELAY_STATUS, PT1, PT2, PT3, "_RelayFunct2", "_RelayFunct3", "cSensorStatus", "cSchemeData"};

    /**
     * A relay status equal to this value starts the fan rotation; any other value stops it.
     */
    private static final int PUMP_ACTIVE = 1;

    private Activity mActivity;

    private Utils mUtils;

    private RotateAnimation ventRotateAnimation;

    private IntentFilter mGattIntentFilter;
    private GlobalAssistant globalAssistant;
    private BLEProperty mRelay1Property;

    private ImageView ventImageView;
    private TextView topContainerTempTextView;
    private TextView bottomContainerTempTextView;
    private TextView stoveTempTextView;

    /**
     * Set only by setErrorStatuses, so all three stay false until the first cSensorError broadcast
     * arrives, and until then temperature broadcasts are ignored.
     */
    private boolean mPT1Initialized = false;
    private boolean mPT2Initialized = false;
    private boolean mPT3Initialized = false;

    /**
     * -999 marks "no reading yet"; while a cache holds it, the label shows "- - -" instead of a
     * number.
     */
    private double pt1_temp = -999;
    private double pt2_temp = -999;
    private double pt3_temp = -999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme);

        globalAssistant = (GlobalAssistant) getApplicationContext();

        mActivity = this;

        mUtils = new Utils();

        // Same action string as the filter in SchemeSelectionSensorActivity; both screens listen
        // for the same broadcasts.
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        setTexts();

        ventImageView = findViewById(R.id.ventImageView);
        // One full counter-clockwise turn about the icon's centre each second, repeated without
        // end at constant speed.
        ventRotateAnimation = new RotateAnimation(0, -360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ventRotateAnimation.setInterpolator(new LinearInterpolator());
        ventRotateAnimation.setRepeatCount(Animation.INFINITE);
        ventRotateAnimation.setDuration(1000);

        topContainerTempTextView = findViewById(R.id.topContainerTempTextView);
        bottomContainerTempTextView = findViewById(R.id.bottomContainerTempTextView);
        stoveTempTextView = findViewById(R.id.stoveTempTextView);

        // Index 0 makes the selection screen edit bits 0-2 of cSchemeData, the same bits
        // setSensorStatuses reads for this top label; 1 and 2 map to bits 3-5 and 6-8.
        topContainerTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                intent.putExtra("sensorIndex", 0);
                startActivity(intent);
            }
        });

        bottomContainerTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                intent.putExtra("sensorIndex", 1);
                startActivity(intent);
            }
        });

        stoveTempTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SchemeActivity.this, SchemeSelectionSensorActivity.class);
                intent.putExtra("sensorIndex", 2);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts reach this screen only while it
        // is in the foreground and polling stops when it leaves.
        unregisterReceiver(mGattUpdateReceiver);
        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void startCommunication() {
        // The key list is set before polling starts, so the first requests already use this
        // screen's properties.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        titleText.setText(R.string.scheme);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private void dataReceived(Intent intent) {
        // Broadcasts missing either extra are dropped; a missing value would otherwise read as 0.
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey"))
            return;
        String propertyKey = intent.getStringExtra("propertyKey");

        int value = intent.getIntExtra("value", 0);

        switch (propertyKey) {
            case RELAY_STATUS:
                // getAnimation is non-null while the rotation is attached, so repeated active
                // statuses do not restart the spin; clearAnimation detaches it and lets the next
                // active status start it again.
                if (value == PUMP_ACTIVE) {
                    if (ventImageView.getAnimation() == null)
                        ventImageView.startAnimation(ventRotateAnimation);
                } else
                    ventImageView.clearAnimation();
                break;
            case "cSchemeData":
                Log.d("cSchemeData", Integer.toBinaryString(value));
                setSensorStatuses(value);
                break;
            case "cSensorError":
                setErrorStatuses(value);
                break;
            case PT1:
                // Raw values are tenths of a degree, e.g. 235 becomes 23.5. While the sensor is
                // flagged, the old cached value is kept, but the label still shows "- - -" because
                // the display checks the flag too.
                if (mPT1Initialized)
                    pt1_temp = (float) value / 10.0;
                break;
            case PT2:
                if (mPT2Initialized)
                    pt2_temp = (float) value / 10.0;
                break;
            case PT3:
                if (mPT3Initialized)
                    pt3_temp = (float) value / 10.0;
                break;
        }
    }

    // Each position (top, bottom, stove) uses three bits: 001 = PT1, 010 = PT2, 011 = PT3
    private void setSensorStatuses(int propertyValue) {
        // Labels are refreshed only here, so a new temperature appears on screen only once the
        // next cSchemeData broadcast arrives.
        boolean[] bitsArray = new boolean[16];

        // Element i is true when bit i of the value is set; only the low 16 bits are looked at.
        for (int i = 15; i >= 0; i--)
            bitsArray[i] = (((1 << i) & propertyValue) != 0);

        // Bits 2..0 select the top label's sensor. Example: value 209 (binary 011 010 001) gives
        // top 001 = PT1, bottom 010 = PT2, stove 011 = PT3. Any other pattern, such as 000, leaves
        // the label's text unchanged.
        if (!bitsArray[2]
                && !bitsArray[1]
                && bitsArray[0]) {
            String text = "- - -";
            if (mPT1Initialized && pt1_temp != -999)
                text = Double.toString(pt1_temp).replace('.', ',') + "°";
            topContainerTempTextView.setText(text);
            Log.d("B_UP", "PT1");
        } else if (!bitsArray[2]
                && bitsArray[1]
                && !bitsArray[0]) {
            String text = "- - -";
            if (mPT2Initialized && pt2_temp != -999)
                text = Double.toString(pt2_temp).replace('.', ',') + "°";
            topContainerTempTextView.setText(text);
            Log.d("B_UP", "PT2");
        } else if (!bitsArray[2]
                && bitsArray[1]
                && bitsArray[0]) {
            String text = "- - -";
            if (mPT3Initialized && pt3_temp != -999)
                text = Double.toString(pt3_temp).replace('.', ',') + "°";
            topContainerTempTextView.setText(text);
            Log.d("B_UP", "PT3");
        }

        // Bits 5..3 select the sensor for the bottom container label, using the same three
        // patterns.
        if (!bitsArray[5]
                && !bitsArray[4]
                && bitsArray[3]) {
            String text = "- - -";
            if (mPT1Initialized && pt1_temp != -999)
                text = Double.toString(pt1_temp).replace('.', ',') + "°";
            bottomContainerTempTextView.setText(text);
            Log.d("B_DOWN", "PT1");
        } else if (!bitsArray[5]
                && bitsArray[4]
                && !bitsArray[3]) {
            String text = "- - -";
            if (mPT2Initialized && pt2_temp != -999)
                text = Double.toString(pt2_temp).replace('.', ',') + "°";
            bottomContainerTempTextView.setText(text);
            Log.d("B_DOWN", "PT2");
        } else if (!bitsArray[5]
                && bitsArray[4]
                && bitsArray[3]) {
            String text = "- - -";
            if (mPT3Initialized && pt3_temp != -999)
                text = Double.toString(pt3_temp).replace('.', ',') + "°";
            bottomContainerTempTextView.setText(text);
            Log.d("B_DOWN", "PT3");
        }


        // Bits 8..6 select the sensor for the stove label, using the same three patterns.
        if (!bitsArray[8]
                && !bitsArray[7]
                && bitsArray[6]) {
            String text = "- - -";
            if (mPT1Initialized && pt1_temp != -999)
                text = Double.toString(pt1_temp).replace('.', ',') + "°";
            stoveTempTextView.setText(text);
            Log.d("STOVE", "PT1");
        } else if (!bitsArray[8]
                && bitsArray[7]
                && !bitsArray[6]) {
            String text = "- - -";
            if (mPT2Initialized && pt2_temp != -999)
                text = Double.toString(pt2_temp).replace('.', ',') + "°";
            stoveTempTextView.setText(text);
            Log.d("STOVE", "PT2");
        } else if (!bitsArray[8]
                && bitsArray[7]
                && bitsArray[6]) {
            String text = "- - -";
            if (mPT3Initialized && pt3_temp != -999)
                text = Double.toString(pt3_temp).replace('.', ',') + "°";
            stoveTempTextView.setText(text);
            Log.d("STOVE", "PT3");
        }
    }

    /**
     * Sensor n (0-2) counts as usable only when both bit n and bit n+8 are clear. Example: value
     * 258 sets bits 1 and 8, so PT1 and PT2 become unusable and PT3 stays usable.
     */
    private void setErrorStatuses(int propertyValue) {
        boolean[] errorsArray = new boolean[16];

        for (int i = 15; i >= 0; i--)
            errorsArray[i] = (((1 << i) & propertyValue) != 0);

        mPT1Initialized = !errorsArray[0] && !errorsArray[8];
        mPT2Initialized = !errorsArray[1] && !errorsArray[9];
        mPT3Initialized = !errorsArray[2] && !errorsArray[10];
    }
}
