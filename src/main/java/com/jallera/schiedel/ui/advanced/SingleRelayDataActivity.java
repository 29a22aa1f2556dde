package com.jallera.schiedel.ui.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.models.Relay;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Edits the advanced settings of one relay: builds one row per BLE property for the relay's
 * function, shows received values in those rows, and opens an editor activity when a row is
 * tapped.
 */
public class SingleRelayDataActivity extends AppCompatActivity {

    // global app objects
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    private Activity mActivity;

    // view items
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    private HashMap<String, InputItem> mHashOptionItems = new HashMap<>();
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();
    private TextView mSaveButton;

    // BLE data
    private IntentFilter mGattIntentFilter;
    private String[] mProperties;
    private int mRelayFunction;
    private int mRelayNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // instanciate global objects
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils          = new Utils();
        mActivity       = this;

        // fecth activity parameters
        mRelayFunction  = getIntent().getIntExtra("relayFunction",0);
        // Relay numbers outside 1 to 3 are clamped just below, so property suffixes are always 1,
        // 2 or 3.
        mRelayNumber    = getIntent().getIntExtra("relayNumber",1);

        // relay number between 1 and 3
        if(mRelayNumber<1 || mRelayNumber>3) mRelayNumber = 1;

        // create specific filters for BLE lib
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        // recycler view and list items
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(),mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set click listener for action button
        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
            }
        });

        setTexts();
        setListItems();

        // set back and menu listeners
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    // stop properties and remove receiver when pause
    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.stopGettingProperties();
        // This pairs with registerReceiver in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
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

    private void saveValue() {

        // hide action button
        mSaveButton.setVisibility(View.GONE);
    }

    private void setTexts() {

        TextView titleTextView = findViewById(R.id.titleText);
        TextView descriptionTextView = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // set title and description
        titleTextView.setText(getString(R.string.relay)+" "+mRelayNumber);
        descriptionTextView.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {

        // The hot and cold thermostats share their rows. Any other code, including the default 0,
        // leaves the list empty and mProperties unassigned.
        switch (mRelayFunction) {

            // set items for thermostat
            case Relay.FUNC_HOT_THERM:
            case Relay.FUNC_COLD_THERM:
                setThermostatItems();
                break;

            // set items for differential thermostat
            case Relay.FUNC_DIFF_THERM:
                setDifferentialThermostatItems();
                break;

            // set items for timer
            case Relay.FUNC_TIMER:
                setTimerItems();
                break;
        }

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Property names carry the relay number as a suffix, e.g. relay 2 reads "_RelaySetTemp2".
     * mProperties lists the same names as the rows, so every polled value has a row to land in.
     */
    private void setThermostatItems() {

        // temperature treshold
        setListItem(new InputItem(  "_RelaySetTemp"+mRelayNumber,
                                    InputItem.TYPE_NUMBER,
                                    getString(R.string.temperature_treshold),
                                    getString(R.string.enter_number)));

        // hysteresis
        setListItem(new InputItem(  "_RelayHyst"+mRelayNumber,
                                    InputItem.TYPE_HYSTERESIS,
                                    getString(R.string.hysteresis),
                                    getString(R.string.enter_number)));

        // name of sensor
        setListItem(new InputItem(  "_RelaySensor"+mRelayNumber,
                InputItem.TYPE_SENSOR,
                getString(R.string.name_of_sensor),
                getString(R.string.advanced_settings),
                "sensor_number_"));


        // set BLE properties
        mProperties = new String[]{"_RelaySetTemp"+mRelayNumber,
                "_RelayHyst"+mRelayNumber,
                "_RelaySensor"+mRelayNumber};

    }

    /**
     * "_RelayHystDT" and "_RelayAlarmTemp" have no relay suffix, so every relay shows and edits
     * the same two values.
     */
    private void setDifferentialThermostatItems() {

        // fireplace sensor
        setListItem(new InputItem(  "_RelaySensor"+mRelayNumber,
                InputItem.TYPE_SENSOR,
                getString(R.string.fireplace_sensor_number),
                getString(R.string.advanced_settings),
                "sensor_number_"));

        // buffer sensor
        setListItem(new InputItem(  "_RelayBuffSensor"+mRelayNumber,
                InputItem.TYPE_SENSOR,
                getString(R.string.buffer_sensor_number),
                getString(R.string.advanced_settings),
                "sensor_number_"));

        // temperature treshold
        setListItem(new InputItem(  "_RelaySetTemp"+mRelayNumber,
                InputItem.TYPE_NUMBER,
                getString(R.string.temperature_treshold),
                getString(R.string.enter_number)));

        // hysteresis
        setListItem(new InputItem(  "_RelayHyst"+mRelayNumber,
                InputItem.TYPE_HYSTERESIS,
                getString(R.string.hysteresis),
                getString(R.string.enter_number)));

        // differential hysteresis
        setListItem(new InputItem(  "_RelayHystDT",
                InputItem.TYPE_ONEDECIMAL,
                getString(R.string.hysteresis_delta_t),
                getString(R.string.enter_number)));

        // alarm treshold
        setListItem(new InputItem(  "_RelayAlarmTemp",
                InputItem.TYPE_NUMBER,
                getString(R.string.alarm_treshold),
                getString(R.string.enter_number)));

        // set BLE properties
        mProperties = new String[]{"_RelaySensor"+mRelayNumber,
                "_RelayBuffSensor"+mRelayNumber,
                "_RelaySetTemp"+mRelayNumber,
                "_RelayHyst"+mRelayNumber,
                "_RelayHystDT",
                "_RelayAlarmTemp"};

    }

    private void setTimerItems() {

        // set timer duration
        setListItem(new InputItem(  "_RelayTime"+mRelayNumber,
                InputItem.TYPE_TIME_SEC,
                getString(R.string.timer_duration),
                getString(R.string.enter_number)));

        // set BLE properties
        mProperties = new String[]{"_RelayTime"+mRelayNumber};

    }

    /**
     * Adds one row that shows "- - -" until a value for its property arrives. The item type picks
     * the editor: number types open the four-digit SingleValueActivity, TYPE_SENSOR opens
     * SingleSelectionActivity, and any other type ignores the tap.
     */
    private void setListItem(final InputItem inputItem) {

        // instanciate list item
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText("- - -");
        listItem.setDescription(inputItem.getTitle());
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {

                switch (inputItem.getType()) {

                    // open code activity for numeric values
                    case InputItem.TYPE_NUMBER:
                    case InputItem.TYPE_ONEDECIMAL:
                    case InputItem.TYPE_HYSTERESIS:
                    case InputItem.TYPE_TIME_SEC:
                        Intent singleValueIntent = new Intent(mActivity,SingleValueActivity.class);
                        singleValueIntent.putExtra("inputItem", inputItem);
                        mActivity.startActivity(singleValueIntent);
                        break;

                    // select sensor in sensor list
                    case InputItem.TYPE_SENSOR:
                        // Only sensor items are built with the "sensor_number_" argument, and
                        // SingleSelectionActivity finishes at once when an item's selection prefix
                        // is empty.
                        Intent singleSelectionIntent = new Intent(mActivity,SingleSelectionActivity.class);
                        singleSelectionIntent.putExtra("inputItem", inputItem);
                        // No minimum extra is passed, so the selection list tries choices 0 to 4
                        // and skips any without a matching string resource.
                        singleSelectionIntent.putExtra("maxChoice", 4);
                        mActivity.startActivity(singleSelectionIntent);
                        break;
                }
            }
        });

        // add item to list
        mListItems.add(listItem);

        // add item to hashmap
        mHashOptionItems.put(inputItem.getPropertyName(),inputItem);
        // Both maps are keyed by property name, so adding a name twice replaces its map entries
        // while both rows stay in the list.
        mHashListItems.put(inputItem.getPropertyName(),listItem);
    }




    /**
     * GATT COMMUNICATION
     */

    // property communication
    private void startCommunication() {
        // This runs on every onResume, so when an editor closes, polling switches back to this
        // relay's property list.
        globalAssistant.setCurrentProperties(mProperties);
        globalAssistant.startGettingProperties();
    }

    // data client received
    private void dataReceived(Intent intent) {

        // if valid extras
        if(intent.hasExtra("value")
                && intent.hasExtra("propertyKey")) {

            // check if inputItems available
            String propertyKey = intent.getStringExtra("propertyKey");
            InputItem inputItem = mHashOptionItems.get(propertyKey);
            ListItem listItem = mHashListItems.get(propertyKey);
            // Broadcasts for properties that have no row on this screen are ignored.
            if(inputItem == null || listItem == null) return;

            // create description and set value
            listItem.setMainText(inputItem.formatValue(mActivity,intent.getIntExtra("value", 0)));
            mListAdapter.notifyDataSetChanged();
        }
    }

    // broadcast receiver for blutooth events
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
