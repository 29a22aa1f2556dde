/*
 * Lets the user choose one of seven functions (0 to 6) for the relay whose number arrives in the
 * "relayNumber" extra, read from and written to the property "_RelayFunct<n>". Each function is a
 * switch row labelled from the resource "relay_function_<i>". While the screen is resumed,
 * globalAssistant polls that one property, and each matching broadcast checks only the row at the
 * received index. A user press records the function, shows Save again, unchecks the other rows and
 * stops polling. Save writes the function and then either closes the screen or, for functions that
 * need more settings, opens SingleRelayDataActivity.
 */
package com.jallera.schiedel.ui.advanced;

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
import com.jallera.schiedel.models.Relay;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single relay configuration screen
 */
public class SingleRelayActivity extends AppCompatActivity {
    /**
     * Built in onCreate and reused on every onResume to register mGattUpdateReceiver.
     */
    private IntentFilter mGattIntentFilter;

    // BLE properties
    private String mMainProperty = "_RelayFunct";

    /**
     * Highest function value; setListItems creates rows 0 to 6, seven in total.
     */
    private static final int MAX_CHOICE = 6;

    // GUI components
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * A row's index equals its function value; the listeners and dataReceived depend on this.
     */
    private List<ListItem> mListItems = new ArrayList<>();

    private TextView mSaveButton;

    /**
     * Comes from the caller's extra; RelaysActivity sends 1 to 3.
     */
    private int mRelayNumber;
    /**
     * Written on save; it remains 0 when no valid value or press has arrived.
     */
    private int mSelectedFunction = 0;
    private Utils mUtils;
    private String[] mProperties;
    /**
     * Resolved from the suffixed key, so writeData targets the same property that is polled.
     */
    private BLEProperty mFunctProperty;
    /**
     * Lets the anonymous listeners and saveValue start activities from this screen.
     */
    private Activity mActivity;

    // Lower-layer
    private GlobalAssistant globalAssistant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;

        BLEProperties bleProperties = new BLEProperties();

        // A missing extra gives 0, and the key becomes "_RelayFunct0".
        mRelayNumber = getIntent().getIntExtra("relayNumber", 0);
        // Must run before mProperties and mFunctProperty are built; for example, relay 3 gives
        // "_RelayFunct3".
        this.mMainProperty += mRelayNumber;

        this.mProperties = new String[]{
                this.mMainProperty,
        };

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
        // Stops polling and unregisters, undoing onResume so nothing arrives while paused.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(this);

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void saveValue() {
        // Save stays hidden after this point unless a later press shows it again.
        mSaveButton.setVisibility(View.GONE);
        // The write happens for every function, before the branch decides whether more settings
        // follow.
        globalAssistant.writeData(this.mFunctProperty, mSelectedFunction);

        // Off, combustion and Sezam need no further settings. Any other value opens
        // SingleRelayDataActivity for the extra data of that function.
        if (mSelectedFunction == Relay.FUNC_RELAY_OFF || mSelectedFunction == Relay.FUNC_COMBUSTION
                || mSelectedFunction == Relay.FUNC_SEZAM) {
            // Just save and close
            finish();
        } else {
            // Open next screen
            Intent intent = new Intent(mActivity, SingleRelayDataActivity.class);
            // SingleRelayDataActivity receives the relay number and the just-written function, so
            // it can ask for the right extra data.
            intent.putExtra("relayNumber", mRelayNumber);
            intent.putExtra("relayFunction", mSelectedFunction);
            // This path does not call finish, but RelaysActivity starts this screen with
            // NO_HISTORY, so it still leaves the back stack once the next screen covers it.
            mActivity.startActivity(intent);
        }
    }

    private void setTexts() {
        TextView mainText = findViewById(R.id.titleText);
        TextView subText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // Init relay number
        mainText.setText(getString(R.string.relay) + " " + mRelayNumber);
        // The title above reads the relay string, a space and the number, for example with 3.
        subText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // The <= bound gives rows 0 through MAX_CHOICE.
        for (int i = 0; i <= MAX_CHOICE; i++) {
            setRelayListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setRelayListItem(int listItemNumber) {
        String propertyString = "relay_function_" + listItemNumber;

        // For example, row 5 resolves the string named relay_function_5.
        int identifier = getResources().getIdentifier(propertyString, "string", getPackageName());
        String description = this.getString(identifier);

        ListItem listItem = new ListItem(ListItem.SWITCH_ITEM);
        listItem.setMainText(description);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ignores changes made in code, such as the setChecked calls from setSwitchValue,
                // so only real taps select a function.
                if (!compoundButton.isPressed()) {
                    return;
                }

                mSelectedFunction = listItemNumber;
                // Makes Save visible again, which matters when the user returns with it hidden
                // after an earlier save.
                mSaveButton.setVisibility(View.VISIBLE);
                for (int i = 0; i < mListItems.size(); i++) {
                    if (i == listItemNumber) {
                        continue;
                    }

                    setSwitchValue(mListItems.get(i), false);
                }

                // Polling stays off until the next onResume, so device reads cannot undo the
                // user's choice before Save.
                globalAssistant.stopGettingProperties();
            }
        });

        // Rows are created in ascending order, so this insert appends and keeps index equal to
        // function value.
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
            // Every property shares one broadcast action; only this relay's key is handled.
            if (!propertyKey.equals(this.mMainProperty)) {
                return;
            }

            int value = intent.getIntExtra("value", 0);

            // Checked against the row count; for example, 7 with seven rows is dropped.
            if (value < 0 || value >= mListItems.size()) {
                return;
            }

            // A valid device value replaces any earlier selection and leaves exactly one row
            // checked.
            mSelectedFunction = value;
            for (int i = 0; i < mListItems.size(); i++) {
                setSwitchValue(mListItems.get(i), i == mSelectedFunction);
            }
        }
    }

    private void setSwitchValue(ListItem item, Boolean enabled) {
        // A row that has no view is skipped, so its switch keeps its old state.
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

    /**
     * Created with the instance, before onCreate, so it is ready when onResume registers it.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
