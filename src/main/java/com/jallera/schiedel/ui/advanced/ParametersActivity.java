/*
 * Lists the device parameters named in PROPERTIES, one row per key showing the latest raw value,
 * and opens an editor for any row that is tapped. onCreate builds the rows in array order and
 * indexes them by key. onResume registers the receiver and starts polling the same keys, and
 * dataReceived writes each broadcast value into its row. A tap starts SingleValueActivity with an
 * InputItem built for that key.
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
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParametersActivity extends AppCompatActivity {

    /**
     * This array is both the row list and the poll list, so adding a key adds both its row and its
     * read; each key is also passed to BLEProperties.getProperty when the rows are built.
     */
    private static final String[] PROPERTIES = {
        "t-1",
        "t-10",
        "tE1",
        "tE2",
        "kk",
        "Fm-1",
        "Fm-3",
        "ncs",
        "kcs",
        "tS1",
        "CS1",
        "CS2",
        "td2",
        "ktd",
        "k-0",
        "k-1",
        "k-2",
        "k-3",
        "k-4",
        "k-5",
        "k-6",
        "k-7",
        "k-8",
        "k-9",
        "k-10",
        "td1",
        "k-11",
        "k-12",
        "k-13",
        "k-14",
        "k-15",
        "k-16",
        "k-17",
        "k-18",
        "E-C",
        "k-E",
        "EEC",
        "E-o",
        "t-s",
        "E-s",
        "kbf",
        "ksb",
        "kbo",
        "Edi",
        "Edo",
        "tdr",
        "Edr",
        "Xdr"
    };
    /**
     * Kept so the row click listeners, which run inside anonymous classes, can start the editor
     * from this activity.
     */
    private Activity mActivity;

    private BLEProperties mBLEProperties;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();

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

        globalAssistant = ((GlobalAssistant) getApplicationContext());
        mBLEProperties = new BLEProperties();
        mUtils = new Utils();
        mActivity = this;

        // Define intent filter
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(llm);

        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling and the receiver stop whenever the screen leaves the foreground, so returning
        // from the editor runs startCommunication again through onResume.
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

    /**
     * Sets the text captions
     */
    private void setTexts()
    {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout overtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.parameters);
        subtitleText.setText(R.string.advanced_settings);
        overtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the list items
     */
    private void setListItems()
    {
        for (String key : PROPERTIES)
        {
            setListItem(mBLEProperties.getProperty(key));
        }

        mListAdapter.notifyDataSetChanged();
    }

    private void setListItem(BLEProperty property)
    {
        ListItem item = new ListItem(ListItem.DESCRIPTION_ITEM);
        item.setMainText("- - -");
        // The row caption is the raw property key itself, not a translated name.
        item.setDescription(property.getKey());
        // The listener ignores its listItem argument and uses the captured property, so each row
        // always opens the editor for its own key, built from the key, the number type and the
        // enter-number prompt.
        item.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem listItem) {
                Intent intent = new Intent(mActivity, SingleValueActivity.class);
                // NO_HISTORY keeps SingleValueActivity off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("inputItem", new InputItem(property.getKey(), InputItem.TYPE_NUMBER, property.getKey(), getString(R.string.enter_number)));
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(item);
        mHashListItems.put(property.getKey(), item);
    }

    /**
     * Starts new communication by setting and reading properties
     */
    private void startCommunication()
    {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    /**
     * New data received
     * @param intent Intent
     */
    private void dataReceived(Intent intent)
    {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey"))
        {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            ListItem currentListItem = mHashListItems.get(propertyKey);

            // Keys outside PROPERTIES have no row and are dropped without refreshing the list.
            if (currentListItem == null)
            {
                return;
            }

            // The value is shown as a plain decimal integer with no unit or scaling; a value extra
            // that is not an int shows as 0.
            currentListItem.setMainText("" + value);

            mListAdapter.notifyDataSetChanged();
        }
    }
}
