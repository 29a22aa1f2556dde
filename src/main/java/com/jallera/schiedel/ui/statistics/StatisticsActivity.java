/*
 * Shows a scrolling list of readings, each a temperature and an hours:minutes time, fetched in
 * batches of five raw addresses through the application's GlobalAssistant. setNextAddresses builds
 * the next batch from mCurrentAddress and queues it for reading. Each data broadcast then reaches
 * dataReceived, which adds or updates one row per address and, after five broadcasts, asks for the
 * next batch. Reading runs only between onResume and onPause, while the receiver is registered,
 * and rows appear when setNextAddresses notifies the adapter.
 */
package com.jallera.schiedel.ui.statistics;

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
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StatisticsActivity extends AppCompatActivity {
    private static final String INITIAL_PROPERTY = "1000";
    private static final String MAX_PROPERTY = "1578";

    private static final int NUM_ADDRESSES = 5;
    private static final int VALUE_BYTES = 2;

    /**
     * "1000" and "1578" are parsed as hexadecimal, giving 4096 and 5496; addresses step by
     * VALUE_BYTES between these bounds.
     */
    private static final int MIN_ADDRESS_NUM = (int) Long.parseLong(INITIAL_PROPERTY, 16);
    private static final int MAX_ADDRESS_NUM = (int) Long.parseLong(MAX_PROPERTY, 16);

    private Utils mUtils;
    private GlobalAssistant globalAssistant;

    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Maps an address string to its row, so a later reading for the same address updates that row
     * instead of adding another.
     */
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();

    /**
     * Hex string of the first address of the next batch; it may lie past MAX_PROPERTY, in which
     * case setNextAddresses wraps it.
     */
    private String mCurrentAddress = INITIAL_PROPERTY;
    /**
     * Broadcasts handled since the last batch was queued; reaching NUM_ADDRESSES triggers the next
     * batch.
     */
    private int mReceivedValues = 0;
    /**
     * Counts every broadcast and gives the number shown on the row a broadcast creates.
     */
    private int mCurrentNumber = 0;

    private IntentFilter mGattIntentFilter;

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);

        recyclerView.setAdapter(mListAdapter);
        recyclerView.setLayoutManager(layoutManager);

        setTexts();
        // Queues the first batch now, so the reading started in onResume has addresses to read.
        setNextAddresses();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reading stops before the receiver goes away; onResume registers it again before
        // restarting reading, so values read afterwards reach dataReceived.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Not exported, so only broadcasts sent from within the app arrive.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        globalAssistant.startGettingProperties();
    }

    /**
     * Builds five addresses from mCurrentAddress, stepping by 2 and wrapping to MIN_ADDRESS_NUM
     * once a value passes MAX_ADDRESS_NUM; the bound itself is still used. From "1574" the batch
     * is 1574, 1576, 1578, 1000, 1002 and mCurrentAddress becomes "1004". Integer.toHexString
     * gives lowercase digits.
     */
    private void setNextAddresses() {
        List<String> addresses = new ArrayList<>();
        int currentNum = (int) Long.parseLong(mCurrentAddress, 16);
        mReceivedValues = 0;

        for (int i = 0; i < NUM_ADDRESSES; i++) {
            if (currentNum > MAX_ADDRESS_NUM)
                currentNum = MIN_ADDRESS_NUM;

            addresses.add(Integer.toHexString(currentNum));
            currentNum += VALUE_BYTES;
        }

        // Stored without wrapping; the check at the top of the loop wraps it on the next call.
        mCurrentAddress = Integer.toHexString(currentNum);

        String[] addressesArray = new String[addresses.size()];
        globalAssistant.setCurrentRawProperties(addresses.toArray(addressesArray));
        // Also draws the rows added or changed by dataReceived since the last call, since
        // dataReceived does not notify the adapter itself.
        mListAdapter.notifyDataSetChanged();
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.statistics);
        subtitleText.setText(R.string.combustion_statistics);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the row numbered "0" uses the header layout; all others use the statistics row. The row
     * is appended to the list the adapter shares.
     */
    private ListItem setListItem(String primaryText, String descriptionText, String numberText) {
        ListItem listItem;
        if (numberText.equals("0")) {
            listItem = new ListItem(ListItem.STATISTICS_HEADER);
        } else {
            listItem = new ListItem(ListItem.STATISTICS_ITEM);
        }
        listItem.setMainText(primaryText);
        listItem.setDescription(descriptionText);
        listItem.setNumber(numberText);
        mListItems.add(listItem);
        return listItem;
    }

    private void dataReceived(Intent intent) {
        // The number is taken before any check, so broadcasts without extras or with a zero value
        // also use up a number; only the very first broadcast can produce the "0" header row.
        String numberText = "" + mCurrentNumber;
        mCurrentNumber++;

        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String address = intent.getStringExtra("propertyKey");
            int rawValue = intent.getIntExtra("value", 0);

            if (rawValue == 0) {
                // a zero value restarts reading from the first address
                mCurrentAddress = INITIAL_PROPERTY;
                // Returning here skips the mReceivedValues count, which setNextAddresses has just
                // reset to 0.
                setNextAddresses();
                return;
            }

            boolean[] bits = mUtils.getBitsArray(rawValue);

            // Bits 0 to 7, as Utils.getBitsValue reads them, give the temperature in steps of 4
            // degrees; bits 8 to 15 give a count of minutes.
            int temperature = mUtils.getBitsValue(bits, 0, 7) * 4;
            int timeValue = mUtils.getBitsValue(bits, 8, 15);

            // A time value of 135, for example, gives 2 hours and 15 minutes, shown as "02:15".
            int hours = timeValue / 60;
            int minutes = timeValue % 60;

            String primaryText = temperature + " " + getResources().getString(R.string.celsius);
            String descriptionText = String.format("%02d:%02d", hours, minutes);

            ListItem listItem = mHashListItems.get(address);

            if (listItem != null) {
                listItem.setMainText(primaryText);
                listItem.setDescription(descriptionText);
            } else {
                listItem = setListItem(primaryText, descriptionText, numberText);
                mHashListItems.put(address, listItem);
            }
        }

        // Counted even when the extras are missing, so a batch moves on after five broadcasts
        // whatever they carried.
        mReceivedValues++;
        if (mReceivedValues == NUM_ADDRESSES) {
            setNextAddresses();
        }
    }
}
