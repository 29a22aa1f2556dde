/*
 * Shows the three relays as a list, each row showing the function the device reports for that
 * relay. onCreate builds three rows with a "- - -" placeholder. onResume registers a receiver for
 * the data-available broadcast and asks globalAssistant to poll the three relay properties;
 * onPause stops the polling and unregisters, so the two always run as a pair. Each broadcast
 * carrying a known property key and a value from 0 to 6 has that value turned into the string
 * resource "relay_function_<value>", which becomes the matching row's description. Tapping a row
 * opens SingleRelayActivity for that relay number.
 */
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
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays screen
 */
public class RelaysActivity extends AppCompatActivity {
    /**
     * Built once in onCreate and reused on every onResume to register mGattUpdateReceiver.
     */
    private IntentFilter mGattIntentFilter;

    // BLE properties for Relay configuration
    private static final String RELAY1_PROPERTY = "_RelayFunct1";
    private static final String RELAY2_PROPERTY = "_RelayFunct2";
    private static final String RELAY3_PROPERTY = "_RelayFunct3";

    /**
     * Handed whole to setCurrentProperties; the order has no effect on updates, because
     * dataReceived dispatches by key.
     */
    private static final String[] PROPERTIES = new String[]{
            RELAY1_PROPERTY,
            RELAY2_PROPERTY,
            RELAY3_PROPERTY,
    };
    /**
     * Highest function value accepted, so values 0 to 6 map to relay_function_0 to
     * relay_function_6 and anything else is dropped.
     */
    private static final int MAX_CHOICE = 6;

    // GUI components
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * The adapter holds this same list, so rows added or edited here appear after
     * notifyDataSetChanged.
     */
    private List<ListItem> mListItems = new ArrayList<>();

    private Activity mActivity;
    private Utils mUtils;
    /**
     * Kept so dataReceived can update a row directly by property key instead of searching
     * mListItems.
     */
    private ListItem Relay1Item, Relay2Item, Relay3Item;

    // Lower-layer
    private GlobalAssistant globalAssistant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // The cast needs the application class to be GlobalAssistant; otherwise it throws
        // ClassCastException.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;

        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume; unregisterReceiver throws if the receiver was not registered, which the
        // lifecycle rules out because onResume always comes before onPause.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        globalAssistant.setActiveActivity(this);

        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void setTexts() {
        TextView mainText = findViewById(R.id.titleText);
        TextView subText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        mainText.setText(R.string.relay_menu);
        subText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        Relay1Item = setRelayListItem(1);
        Relay2Item = setRelayListItem(2);
        Relay3Item = setRelayListItem(3);
        // One refresh after all three rows are appended in order 1, 2, 3.
        mListAdapter.notifyDataSetChanged();
    }

    private ListItem setRelayListItem(int relayNumber) {
        ListItem listItem = new ListItem(ListItem.NUMBER_DESCRIPTION_ITEM);
        listItem.setNumber("" + relayNumber);
        listItem.setMainText(getString(R.string.relay) + " " + relayNumber);
        // Stays until the first valid value for this relay arrives.
        listItem.setDescription("- - -");
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, SingleRelayActivity.class);
                // With NO_HISTORY, the relay screen is dropped from the back stack once the user
                // leaves it, so going back returns here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // SingleRelayActivity appends this number to "_RelayFunct"; for example, 2 gives
                // "_RelayFunct2", the same key as RELAY2_PROPERTY.
                intent.putExtra("relayNumber", relayNumber);
                mActivity.startActivity(intent);
            }
        });

        mListItems.add(listItem);
        return listItem;
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String propertyKey = intent.getStringExtra("propertyKey");
            // hasExtra has already confirmed the key exists, so the default 0 applies only if the
            // value was stored as a non-int type.
            int value = intent.getIntExtra("value", 0);

            // For example, -1 or 7 returns early and the row keeps its previous text.
            if (value < 0 || value > MAX_CHOICE) {
                return;
            }

            String propertyString = "relay_function_" + value;

            // A value of 4 looks up the resource named relay_function_4; the range check keeps the
            // name inside the seven names this screen expects.
            int identifier = getResources().getIdentifier(propertyString, "string", getPackageName());
            String description = this.getString(identifier);

            // Keys other than the three relay properties change no row, but the list is still
            // refreshed below.
            switch (propertyKey) {
                case RELAY1_PROPERTY:
                    Relay1Item.setDescription(description);
                    break;
                case RELAY2_PROPERTY:
                    Relay2Item.setDescription(description);
                    break;
                case RELAY3_PROPERTY:
                    Relay3Item.setDescription(description);
                    break;
                default:
                    break;
            }

            mListAdapter.notifyDataSetChanged();
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
