/*
 * Lets the user pick one of four modes (0 to 3) for the door switch whose number arrives in the
 * "switchNumber" extra. That choice is stored in the property "DoorSwMode<n>". Each mode is a
 * switch row labelled from the resource "doorswitch_mode_<i>". While the screen is resumed,
 * globalAssistant polls that one property, and each matching broadcast checks only the row whose
 * index equals the value. A user press records the mode, unchecks the other rows and stops
 * polling, so later reads cannot overwrite the choice. Save writes mSelectedFunction through
 * writeData and closes the screen.
 */
package com.jallera.schiedel.ui.advanced;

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

/**
 * Single door switch mode configuration screen
 */
public class SingleDoorSwitchActivity extends AppCompatActivity {
    /**
     * Built in onCreate and used on every onResume to register mGattUpdateReceiver.
     */
    private IntentFilter mGattIntentFilter;

    // BLE properties
    private String mMainProperty = "DoorSwMode";

    /**
     * Highest mode value; setListItems builds rows 0 to 3, four in total.
     */
    private static final int MAX_CHOICE = 3;

    // GUI components
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * A row's index equals its mode value; dataReceived and the check listeners both rely on this.
     */
    private List<ListItem> mListItems = new ArrayList<>();

    private TextView mSaveButton;

    private int mSwitchNumber = 0;
    /**
     * The value written on save; it stays 0 if neither a valid device value nor a press arrives
     * first.
     */
    private int mSelectedFunction = 0;
    private Utils mUtils;
    private String[] mProperties;
    private BLEProperty mFunctProperty;

    // Lower-layer
    private GlobalAssistant globalAssistant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        BLEProperties bleProperties = new BLEProperties();

        // A missing extra yields 0, giving the key "DoorSwMode0".
        mSwitchNumber = getIntent().getIntExtra("switchNumber", 0);
        // This must run before mProperties and mFunctProperty are built; for example, switch 2
        // gives "DoorSwMode2".
        this.mMainProperty += mSwitchNumber;

        this.mProperties = new String[]{
                this.mMainProperty,
        };

        // Looked up with the same suffixed key that is polled, so the write targets the property
        // being shown.
        this.mFunctProperty = bleProperties.getProperty(this.mMainProperty);
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveValue();
            }
        });
        mSaveButton.setVisibility(View.VISIBLE);

        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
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
        startCommunication();
    }

    private void saveValue() {
        mSaveButton.setVisibility(View.GONE);
        // Writes the last received or pressed mode, and finish closes the screen right after the
        // call returns.
        globalAssistant.writeData(this.mFunctProperty, mSelectedFunction);
        finish();
    }

    private void setTexts() {
        TextView mainText = findViewById(R.id.titleText);
        TextView subText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // Init switch number
        mainText.setText(String.format("%s %d", getResources().getString(R.string.switch_title), mSwitchNumber));
        // The title line above formats as the switch title string, a space, then the number, for
        // example with 2 as the number.
        subText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // The <= bound makes the loop create rows 0 through MAX_CHOICE.
        for (int i = 0; i <= MAX_CHOICE; i++) {
            setSwitchListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setSwitchListItem(int listItemNumber) {
        String propertyString = "doorswitch_mode_" + listItemNumber;

        // For example, row 3 looks up the string named doorswitch_mode_3.
        int identifier = getResources().getIdentifier(propertyString, "string", getPackageName());
        String description = this.getString(identifier);

        ListItem listItem = new ListItem(ListItem.SWITCH_ITEM);
        listItem.setMainText(description);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only user taps pass this check, so the setChecked calls from setSwitchValue do
                // not change the selection or stop polling.
                if (!compoundButton.isPressed()) {
                    return;
                }

                mSelectedFunction = listItemNumber;
                // Unchecks every row except the pressed one, keeping at most one choice visible.
                for (int i = 0; i < mListItems.size(); i++) {
                    if (i == listItemNumber) {
                        continue;
                    }

                    setSwitchValue(mListItems.get(i), false);
                }

                // Polling stays off for the rest of this visit, so incoming values cannot reset
                // the switches before Save; onResume starts it again.
                globalAssistant.stopGettingProperties();
            }
        });

        // The rows are created in ascending order, so inserting at listItemNumber behaves as an
        // append and keeps index equal to mode.
        mListItems.add(listItemNumber, listItem);
        return listItem;
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(this.mProperties);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {

            String propertyKey = intent.getStringExtra("propertyKey");
            // Every property uses the same broadcast action, so updates for other keys are ignored
            // here.
            if (!propertyKey.equals(this.mMainProperty)) {
                return;
            }

            int value = intent.getIntExtra("value", 0);

            // The range is checked against the row count; for example, with four rows a value of 4
            // returns early.
            if (value < 0 || value >= mListItems.size()) {
                return;
            }

            mSelectedFunction = value;
            for (int i = 0; i < mListItems.size(); i++) {
                // Leaves exactly one switch checked: the one at the received index.
                setSwitchValue(mListItems.get(i), i == mSelectedFunction);
            }
        }
    }

    private void setSwitchValue(ListItem item, Boolean enabled) {
        // A row without a view is skipped silently, so its switch keeps its previous state.
        View v = item.getView();
        if (v == null) {
            return;
        }

        SwitchCompat s = v.findViewById(R.id.switchCompat);
        if (s == null) {
            return;
        }

        s.setChecked(enabled);
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
