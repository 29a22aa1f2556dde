package com.jallera.schiedel.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.jallera.schiedel.ui.settings.DoorInactiveActivity;
import com.jallera.schiedel.ui.settings.InfoActivity;
import com.jallera.schiedel.ui.settings.LanguageActivity;
import com.jallera.schiedel.ui.settings.OperationAutoManualActivity;
import com.jallera.schiedel.ui.settings.SUSIActivity;
import com.jallera.schiedel.ui.settings.SchemeActivity;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * User settings activity
 */
public class UserSettingsActivity extends AppCompatActivity
{
    // context of activity
    private Activity mActivity;

    // recycler view to hold general list items
    private RecyclerView mRecyclerView;
    // adapter which is used to draw list items
    private ListAdapter mListAdapter;
    // contains all common methods
    private Utils mUtils;
    /**
     * This list is shared with mListAdapter. Every change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private BLEProperty mSezamProperty;
    private GlobalAssistant globalAssistant;
    private IntentFilter mGattIntentFilter;
    /**
     * These flags make sure the Sezam and SUSI items are each inserted at most once. They are
     * never reset and the items are never removed.
     */
    private boolean mSezamShown = false;
    private boolean mSusiShown = false;
    private static final String SEZAM_PROPERTY = "cSezam";
    private static final String SUSI_PROPERTY = "cSusi";
    /**
     * A relay reporting this value makes the Sezam item appear.
     */
    private static final int SEZAM_VALUE = 6;
    /**
     * Any SUSI value other than this one makes the SUSI item appear.
     */
    private static final int SUSI_VALUE = 0;
    private static final String RELAY1_PROPERTY = "_RelayFunct1";
    private static final String RELAY2_PROPERTY = "_RelayFunct2";
    private static final String RELAY3_PROPERTY = "_RelayFunct3";
    private static final String[] PROPERTIES = {
            SUSI_PROPERTY,
            SEZAM_PROPERTY,
            RELAY1_PROPERTY,
            RELAY2_PROPERTY,
            RELAY3_PROPERTY
    };

    /**
     * First method called when creating activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // cache global context
        globalAssistant = (GlobalAssistant) getApplicationContext();

        // create utils instance
        mUtils = new Utils();
        // set context of activity
        mActivity = this;
        // fetch sezam property
        mSezamProperty = new BLEProperties().getProperty(SEZAM_PROPERTY);
        // define intent filtering
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        // layout manager for recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        // get instance of recycler view for later use
        mRecyclerView = findViewById(R.id.recyclerView);
        // create ListAdapter instance with items for list
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // set activity texts
        setTexts();

        // add list items
        setListItems();

        // sesam item
        checkSesam();
        // SUSI item
        checkSUSI();

        // attach click listeners to bottom menu items
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    /**
     * callback when activity pauses
     * unregister receivers
     * stop getting properties
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration and polling started in onResume.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Registered before polling starts, so values broadcast by startCommunication find the
        // receiver.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    /**
     * callback from BLE when message is received
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dataReceived(intent);
        }
    };

    /**
     * check if any relay in cached values is set for sezam
     */
    private void checkSesam()
    {
        HashMap<String, Integer> hashMap = globalAssistant.getCachedValues();
        if(hashMap == null)
        {
            return;
        }
        if( checkRelaySesam(hashMap, RELAY1_PROPERTY) ||
            checkRelaySesam(hashMap, RELAY2_PROPERTY) ||
            checkRelaySesam(hashMap, RELAY3_PROPERTY))
        {
            mSezamShown = true;
            setSezamListItem();
        }
    }

    /**
     * check if relay property is present and set for sezam
     */
    private boolean checkRelaySesam(HashMap<String, Integer> hashMap, String propertyKey)
    {
        // containsKey keeps an absent key from being compared; the stored Integer is unboxed for
        // the comparison.
        return hashMap.containsKey(propertyKey) && hashMap.get(propertyKey) == SEZAM_VALUE;
    }

    /**
     * create Sezam list item
     */
    private void setSezamListItem()
    {
        // create list item
        ListItem listItem = new ListItem(ListItem.SIMPLE_ITEM);
        // set titles to that item
        listItem.setMainText(getString(R.string.sezam));
        listItem.setOnListClickListener(
                new OnListClickListener()
        {
            @Override
            public void onClick(ListItem item)
            {
                globalAssistant.writeData(mSezamProperty, 1);
                Toast.makeText(mActivity, getString(R.string.info_opening_relay), Toast.LENGTH_SHORT).show();
            }
        });
        // add to beginning of list
        mListItems.add(0, listItem);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * recreate list items by removing everything from list and putting it back
     */
    private void resetListItems()
    {
        // remove all from list
        mListItems.clear();
        mListAdapter.notifyDataSetChanged();

        // recreate items
        setListItems();
    }

    /**
     * check if cached values have SUSI available
     */
    private void checkSUSI()
    {
        HashMap<String, Integer> hashMap = globalAssistant.getCachedValues();
        if(hashMap == null)
        {
            return;
        }
        if (checkSusiEnabled(hashMap, SUSI_PROPERTY))
        {
            mSusiShown = true;
            setSusiListItem();
        }
    }

    /**
     * check if susi property is present and enabled
     */
    private boolean checkSusiEnabled(HashMap<String, Integer> hashMap, String propertyKey)
    {
        return hashMap.containsKey(propertyKey) && hashMap.get(propertyKey) != SUSI_VALUE;
    }

    /**
     * create SUSI list item
     */
    private void setSusiListItem()
    {
        // create list item
        ListItem listItem = new ListItem(ListItem.SIMPLE_ITEM);
        // set titles to that item
        listItem.setMainText(getString(R.string.susi));
        listItem.setOnListClickListener(
                new OnListClickListener()
        {
            @Override
            public void onClick(ListItem item)
            {
                Intent intent = new Intent(mActivity, SUSIActivity.class);
                mActivity.startActivity(intent);
            }
        });
        // inserted after the language item, which is one further down when Sezam is shown
        if (mListItems.size() == 5)
        {
            mListItems.add(2, listItem);
        }
        else
        {
            mListItems.add(3, listItem);
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets texts to items on the screen
     */
    private void setTexts()
    {
        // get title text view
        TextView textView = findViewById(R.id.titleText);
        // set title text
        textView.setText(R.string.user_settings);
    }

    /**
     * create list items which will be shown inside recycler view
     */
    private void setListItems()
    {
        // The order of these five items fixes the indices that setSusiListItem inserts at.
        setSimpleListItem(getString(R.string.operation_auto_manual), OperationAutoManualActivity.class);
        setSimpleListItem(getString(R.string.language), LanguageActivity.class);
        setSimpleListItem(getString(R.string.door_inactive), DoorInactiveActivity.class);
        setSimpleListItem(getString(R.string.info), InfoActivity.class);
        setSimpleListItem(getString(R.string.scheme), SchemeActivity.class);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Creates regular list item with just main text
     * Listener is attach which will start provided activity
     */
    private void setSimpleListItem(String text, final Class tClass)
    {
        ListItem listItem = new ListItem(ListItem.SIMPLE_ITEM);
        listItem.setMainText(text);
        listItem.setOnListClickListener(
                new OnListClickListener()
        {
            @Override
            public void onClick(ListItem item)
            {
                Intent intent = new Intent(mActivity, tClass);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(listItem);
    }

    /**
     * Start communication with device.
     * Set properties which we will be communicating with.
     */
    private void startCommunication()
    {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    /**
     * callback when new value is received from BLE
     */
    private void dataReceived(Intent intent)
    {
        if(intent.hasExtra("value") && intent.hasExtra("propertyKey"))
        {
            String key = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            // Any of the three relays can enable the Sezam item.
            if(key.equals(RELAY1_PROPERTY) || key.equals(RELAY2_PROPERTY) || key.equals(RELAY3_PROPERTY))
            {
                if (mSezamShown)
                {
                    // Once the item is shown, later relay values are ignored, even if they no
                    // longer match.
                    return;
                }
                if (value == SEZAM_VALUE)
                {
                    mSezamShown = true;
                    setSezamListItem();
                    mListAdapter.notifyDataSetChanged();
                }
            }
            else if(key.equals(SUSI_PROPERTY))
            {
                if (mSusiShown)
                {
                    // Once shown, the SUSI item stays regardless of later values.
                    return;
                }
                if(value != SUSI_VALUE)
                {
                    mSusiShown = true;
                    setSusiListItem();
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
