/*
 * Lets the user pick which of three sensors feeds one position of the cSchemeData bit field, then
 * writes the updated field back. The position comes from the sensorIndex extra. While in the
 * foreground, it polls properties through GlobalAssistant; on each cSchemeData broadcast it stores
 * the decoded bits and ticks the matching switch of the three in the list. A user tap on a switch
 * stops polling, unticks the other two, rewrites this position's three bits in the stored array
 * and recomputes the value to send. Save then writes that value to the cSchemeData property and
 * closes the screen.
 */
package com.jallera.schiedel.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SchemeSelectionSensorActivity extends AppCompatActivity {

    private static final String PT1 = "_vPtTempDec1";
    private static final String PT2 = "_vPtTempDec2";
    private static final String PT3 = "_vPtTempDec3";
    private static final String RELAY_STATUS = "_RelayStatus";
    private static final String[] PROPERTIES = {RELAY_STATUS, PT1, PT2, PT3, "_RelayFunct2", "_RelayFunct3", "cSchemeData", "cSensorError", "cSensorStatus"};

    /**
     * Lowest bit of this screen's three-bit group: 0, 3 or 6 for sensor index 0, 1 or 2.
     */
    private int PT_INDEX = 0;
    /**
     * Last decoded cSchemeData bits; saveSensorValues edits this array in place.
     */
    private boolean[] mBitsArray = new boolean[16];
    /**
     * Value written by Save; it stays 0 until a cSchemeData broadcast arrives or a switch is
     * changed.
     */
    private int mSaveValue = 0;

    private Activity mActivity;

    private IntentFilter mGattIntentFilter;
    private GlobalAssistant globalAssistant;
    private BLEProperty mMainProperty;

    private List<ListItem> mListItems = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;

    private ListItem pt1Item;
    private ListItem pt2Item;
    private ListItem pt3Item;

    private BLEProperties mBLEProperties;

    private Utils mUtils;
    private TextView mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();

        mUtils = new Utils();

        mActivity = this;

        mBLEProperties = new BLEProperties();

        // The property that Save writes mSaveValue to.
        mMainProperty = mBLEProperties.getProperty("cSchemeData");

        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

        mRecyclerView = findViewById(R.id.recyclerView);

        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);

        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Each sensor position occupies three bits in cSchemeData
        PT_INDEX = getIntent().getIntExtra("sensorIndex", 0) * 3;

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setText(R.string.save);
        // Writes whatever mSaveValue holds at tap time, then finishing leads to onPause, which
        // unregisters the receiver.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalAssistant.writeData(mMainProperty, mSaveValue);
                finish();
            }
        });
        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration and polling started in onResume.
        unregisterReceiver(mGattUpdateReceiver);
        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.service_settings);
        subtitleText.setText(R.string.sensor_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // The three rows are added in PT1, PT2, PT3 order; setSensorStatuses and saveSensorValues
        // refer to them through these fields.
        pt1Item = setCheckListItem(getString(R.string.sensor_number_0), "PT1");
        pt2Item = setCheckListItem(getString(R.string.sensor_number_1), "PT2");
        pt3Item = setCheckListItem(getString(R.string.sensor_number_2), "PT3");
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setCheckListItem(final String listText, final String itemType) {
        ListItem listItem = new ListItem(ListItem.SWITCH_ITEM);
        listItem.setMainText(listText);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // setChecked from setSwitchValue also fires this listener; isPressed limits the
                // handling to the user's own touches, so updates driven by broadcasts do not start
                // a save.
                if (compoundButton.isPressed()) {
                    // Polling stops so that a later cSchemeData broadcast cannot reset the
                    // switches or mSaveValue before the user saves.
                    globalAssistant.stopGettingProperties();
                    mSaveButton.setVisibility(View.VISIBLE);
                    switch (itemType) {
                        case "PT1":
                            // Unticking the other two keeps at most one sensor chosen, before the
                            // bits are recomputed.
                            setSwitchValue(pt2Item, false);
                            setSwitchValue(pt3Item, false);
                            saveSensorValues();
                            break;
                        case "PT2":
                            setSwitchValue(pt1Item, false);
                            setSwitchValue(pt3Item, false);
                            saveSensorValues();
                            break;
                        case "PT3":
                            setSwitchValue(pt1Item, false);
                            setSwitchValue(pt2Item, false);
                            saveSensorValues();
                            break;
                    }
                }
            }
        });
        mListItems.add(listItem);
        return listItem;
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    private void dataReceived(Intent intent) {
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey"))
            return;
        String propertyKey = intent.getStringExtra("propertyKey");

        int value = intent.getIntExtra("value", 0);

        switch (propertyKey) {
            // Only cSchemeData is handled; the other polled keys arrive here and are ignored.
            case "cSchemeData":
                setSensorStatuses(value);
                break;
        }
    }

    private void setSwitchValue(ListItem listItem, Boolean value) {
        // A row that the RecyclerView has not yet bound has no view, so the change is skipped
        // silently.
        View view = listItem.getView();
        if (view == null) return;
        SwitchCompat sw = view.findViewById(R.id.switchCompat);
        if (sw == null) return;
        sw.setChecked(value);
    }

    private Boolean getSwitchValue(ListItem listItem) {
        View view = listItem.getView();
        // An unbound row reads as unticked.
        if (view == null) return false;
        SwitchCompat sw = view.findViewById(R.id.switchCompat);
        if (sw == null) return false;
        return sw.isChecked();
    }

    private void setSensorStatuses(int propertyValue) {
        boolean[] bitsArray = new boolean[16];
        for (int i = 15; i >= 0; i--)
            bitsArray[i] = (((1 << i) & propertyValue) != 0);

        // Keeps the received bits so that a later user change edits only this position and carries
        // the other bits over.
        mBitsArray = bitsArray;

        // Recomputed on every broadcast from all sixteen decoded bits, so Save uses the latest
        // received field whenever no switch has been changed.
        mSaveValue = mUtils.getBitsValue(mBitsArray, 0, 15);

        // Example: sensorIndex 1 gives PT_INDEX 3, and bits 5..3 = 010 tick the PT2 switch. A
        // pattern other than 001, 010 or 011 leaves all switches as they are.
        if (!bitsArray[PT_INDEX + 2]
                && !bitsArray[PT_INDEX + 1]
                && bitsArray[PT_INDEX]) {
            setSwitchValue(pt1Item, true);
            setSwitchValue(pt2Item, false);
            setSwitchValue(pt3Item, false);
        } else if (!bitsArray[PT_INDEX + 2]
                && bitsArray[PT_INDEX + 1]
                && !bitsArray[PT_INDEX]) {
            setSwitchValue(pt1Item, false);
            setSwitchValue(pt2Item, true);
            setSwitchValue(pt3Item, false);
        } else if (!bitsArray[PT_INDEX + 2]
                && bitsArray[PT_INDEX + 1]
                && bitsArray[PT_INDEX]
                ) {
            setSwitchValue(pt1Item, false);
            setSwitchValue(pt2Item, false);
            setSwitchValue(pt3Item, true);
        }
    }

    private void saveSensorValues() {
        // Same array as mBitsArray, not a copy, so these edits persist for later saves.
        boolean[] bitsArray = mBitsArray;

        // The patterns match those decoded in setSensorStatuses: 001 for PT1, 010 for PT2, 011 for
        // PT3. If the user unticks the only ticked switch, none of these apply and the bits stay
        // unchanged.
        if (getSwitchValue(pt1Item)) {
            bitsArray[PT_INDEX] = true;
            bitsArray[PT_INDEX + 1] = false;
            bitsArray[PT_INDEX + 2] = false;
        }

        if (getSwitchValue(pt2Item)) {
            bitsArray[PT_INDEX] = false;
            bitsArray[PT_INDEX + 1] = true;
            bitsArray[PT_INDEX + 2] = false;
        }

        if (getSwitchValue(pt3Item)) {
            bitsArray[PT_INDEX] = true;
            bitsArray[PT_INDEX + 1] = true;
            bitsArray[PT_INDEX + 2] = false;
        }

        // Reversed so that element 15 comes first and element 0 last before the Utils conversion
        // builds the integer.
        boolean[] inverseBitsArray = new boolean[bitsArray.length];

        for (int i = bitsArray.length - 1, j = 0; i >= 0; i--, j++) {
            inverseBitsArray[j] = bitsArray[i];
        }

        mSaveValue = mUtils.getIntegerFromBitsArray(inverseBitsArray);
    }
}
