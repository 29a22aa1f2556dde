/*
 * Shows one list row with the door-deactivation time and lets the user trigger the deactivation by
 * tapping that row and then the save text. onResume registers for ACTION_DATA_AVAILABLE
 * broadcasts, installs a countdown listener on the shared GlobalAssistant and asks it to start
 * getting the "Edo" property. onPause undoes all three, so the two methods must stay paired. Each
 * broadcast goes through dataReceived, which turns the value from minutes into seconds and stores
 * it. While a countdown runs, its ticks write the remaining seconds straight into the row's view,
 * and saveValue writes 1 to cSetDoorInactive and starts that countdown from the last time read.
 */
package com.jallera.schiedel.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnDoorOpenTimerListener;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoorInactiveActivity extends AppCompatActivity {

    /**
     * Key of the broadcasts that carry the door time, which arrives in minutes.
     */
    private static final String MAIN_PROPERTY = "Edo";
    /**
     * Property written to trigger the deactivation; onCreate resolves it once into
     * mSetDoorInactiveProperty.
     */
    private static final String SET_PROPERTY = "cSetDoorInactive";
    private static final String[] PROPERTIES = { MAIN_PROPERTY };

    private Activity mActivity;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();

    private BLEProperty mSetDoorInactiveProperty;

    private ListItem mSetDoorInactiveItem;

    private TextView mSaveButton;

    private IntentFilter mGattIntentFilter;

    /**
     * Set by every tick and cleared on finish; while it is true, dataReceived keeps the stored
     * time but leaves the shown countdown alone.
     */
    private boolean mCountDownEnabled = false;

    /**
     * Door time in seconds from the last "Edo" value; it stays -1 until one arrives, and saveValue
     * does nothing while it is negative.
     */
    private int mDoorTime = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;
        mSetDoorInactiveProperty = new BLEProperties().getProperty(SET_PROPERTY);
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(this.getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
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
        // Undoes onResume step for step; unregisterReceiver throws if the receiver is not
        // registered, so it relies on onResume having registered it.
        globalAssistant.stopGettingProperties();
        globalAssistant.clearDoorOpenTimerListener();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Ticks carry milliseconds, truncated to whole seconds, so 90500 ms left shows 90. On
        // finish the row goes back to mDoorTime, which is -1 if no value has arrived.
        globalAssistant.setDoorOpenTimerListener(new OnDoorOpenTimerListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                mCountDownEnabled = true;
                updateTimeValue((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mCountDownEnabled = false;
                updateTimeValue(mDoorTime);
            }
        });
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }




    /**
     * Writes to the row's bound view instead of going through the adapter, so each tick changes
     * only the text. It returns quietly when the row has no view or the view has no description
     * text.
     */
    private void updateTimeValue(int value) {
        View layout = mSetDoorInactiveItem.getView();
        if (layout == null) return;
        TextView textView = layout.findViewById(R.id.descriptionText);
        if (textView == null) return;
        textView.setText(value+"");
    }




    private void saveValue() {
        // With no door time read yet there is nothing to count down from, so nothing is written.
        if (mDoorTime < 0) return;
        mSaveButton.setVisibility(View.GONE);
        // Hides the save text, writes 1 to the set property, then starts the shared countdown from
        // mDoorTime seconds. The countdown's ticks come back through the listener set in onResume.
        globalAssistant.writeData(mSetDoorInactiveProperty, 1);
        Toast.makeText(mActivity, getString(R.string.info_deact_door_switch), Toast.LENGTH_SHORT).show();
        globalAssistant.startDoorOpenTimer(mDoorTime);
    }




    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.door_inactive);
        subtitleText.setText(R.string.user_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }


    private void setListItems() {
        mSetDoorInactiveItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        mSetDoorInactiveItem.setMainText(getString(R.string.deact_door_switch));
        // Placeholder until the first "Edo" value arrives.
        mSetDoorInactiveItem.setDescription("- - -");
        // Tapping the row only reveals the save text; nothing is written until saveValue runs.
        mSetDoorInactiveItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                mSaveButton.setVisibility(View.VISIBLE);
            }
        });
        mListItems.add(mSetDoorInactiveItem);
        mListAdapter.notifyDataSetChanged();
    }


    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }


    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String key = intent.getStringExtra("propertyKey");
            String value;
            switch (key) {
                case MAIN_PROPERTY:
                    // For example a value of 5 becomes 300 seconds; a missing int falls back to 0.
                    mDoorTime = intent.getIntExtra("value", 0)*60; //Minutes to seconds
                    // While the countdown runs, the tick listener owns the displayed text, so only
                    // mDoorTime is updated.
                    if (!mCountDownEnabled) {
                        value = mDoorTime + "";
                        mSetDoorInactiveItem.setDescription(value);
                        mListAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };


}
