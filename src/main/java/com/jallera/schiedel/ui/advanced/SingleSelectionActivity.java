/*
 * Shows one switch row for each choice number from the minimum to the maximum extra, labelled by
 * the string resource named by the item's selection prefix plus that number, and writes the chosen
 * number to one BLE property. On resume it registers for data broadcasts and asks the global
 * assistant to read only that property. Each reading checks the matching switch and clears the
 * rest. Tapping a switch stops the reads so later readings cannot undo the pick, shows the save
 * button and clears the other switches. Saving writes the picked number through the assistant, and
 * onPause stops the reads and unregisters the receiver that onResume added.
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
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSelectionActivity extends AppCompatActivity {

    // global app objects
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    // view items
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Keyed by choice number. Numbers without a matching string resource get no entry, so this can
     * hold fewer rows than the range has numbers.
     */
    private Map<Integer,ListItem> mHashListItems = new HashMap<>();
    private TextView mSaveButton;
    /**
     * Choice number last tapped by the user or reported by the device, and the value that
     * saveValue writes. It starts at 0.
     */
    private int mSelectedItem;

    // BLE data
    private IntentFilter mGattIntentFilter;
    private InputItem mInputItem;
    /**
     * Looked up by name in onCreate and passed to writeData on save.
     */
    private BLEProperty mMainProperty;
    private String mMainPropertyName;
    /**
     * One-element list that the assistant is told to read on every resume.
     */
    private String[] mProperties;

    // min max choice
    private int mMinChoice = 0;
    private int mMaxChoice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // instanciate global objects
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        // fecth activity parameters
        mInputItem      = getIntent().getParcelableExtra("inputItem");
        // The minimum comes from the extra "minChoice" and the maximum from "maxChoice". Only the
        // maximum is required, because its -1 default fails the check below.
        mMinChoice      = getIntent().getIntExtra("minChoice",0);
        mMaxChoice      = getIntent().getIntExtra("maxChoice",-1);

        // Any of these cases leaves nothing to list or write. For example, maxChoice 4 with the
        // default minimum 0 passes and yields rows 0 to 4.
        if (mInputItem == null
                || mMaxChoice < 0
                || mMaxChoice < mMinChoice
                || mInputItem.getSelectionPrefix().equals("")) {
            finish();
            return;
        }

        // get property parameters
        BLEProperties properties = new BLEProperties();
        mMainPropertyName = mInputItem.getPropertyName();
        mMainProperty = properties.getProperty(mMainPropertyName);
        mProperties = new String[]{mMainPropertyName};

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
        // Shown once a row is chosen, so nothing is saved before a choice.
        mSaveButton.setVisibility(View.GONE);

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
        unregisterReceiver(mGattUpdateReceiver);
    }

    // send properties and register receiver when resume
    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // Registered before startCommunication begins the reads, so a reply to the first read
        // already has a receiver. RECEIVER_NOT_EXPORTED limits it to broadcasts sent from inside
        // the app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    /**
     * Reads stay stopped after the save because the tap stopped them. The list shows device values
     * again only after the next resume.
     */
    private void saveValue() {

        // hide action button
        mSaveButton.setVisibility(View.GONE);

        // save value
        globalAssistant.writeData(mMainProperty,mSelectedItem);
    }

    private void setTexts() {

        TextView titleTextView = findViewById(R.id.titleText);
        TextView descriptionTextView = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // set title and description
        titleTextView.setText(mInputItem.getTitle());
        descriptionTextView.setText(mInputItem.getDescription());
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {

        // The range is inclusive at both ends. With min 0 and max 4, it tries five resource names,
        // the prefix plus "0" through the prefix plus "4".
        for(int i = mMinChoice; i <= mMaxChoice; i++) {
            setSelectionListItem(i);
        }
        mListAdapter.notifyDataSetChanged();
    }

    private void setSelectionListItem(final int listItemNumber) {

        // find value number
        int resourceId = getResources().getIdentifier(mInputItem.getSelectionPrefix()+listItemNumber, "string", getPackageName());
        // getIdentifier returns 0 when no string has that name. That number then gets no row and
        // cannot be selected.
        if(resourceId == 0) return;
        String description = getString(resourceId);

        // instanciate list item
        ListItem listItem = new ListItem(ListItem.SWITCH_ITEM);
        listItem.setMainText(description);
        listItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // setChecked calls from setSwitchValue also fire this listener. The pressed check
                // keeps those calls from stopping the reads or changing the selection.
                if (compoundButton.isPressed()) {

                    // stop getting property
                    globalAssistant.stopGettingProperties();

                    // get selected item
                    mSelectedItem = listItemNumber;
                    mSaveButton.setVisibility(View.VISIBLE);

                    // toggle other items
                    for (Map.Entry<Integer,ListItem> entry : mHashListItems.entrySet()) {
                        // The Integer key is unboxed here, so the check compares values and not
                        // references.
                        if(entry.getKey() == listItemNumber) continue;
                        setSwitchValue(entry.getValue(),false);
                    }
                }
            }
        });

        // add item to arrays
        mListItems.add(listItem);
        mHashListItems.put(listItemNumber,listItem);
    }





    /**
     * GATT COMMUNICATION
     */

    // property communication
    private void startCommunication() {
        globalAssistant.setCurrentProperties(mProperties);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {

        // if valid extras
        if(!intent.hasExtra("value")
                || !intent.hasExtra("propertyKey")) return;

        // check if key equal to main key
        String propertyKey = intent.getStringExtra("propertyKey");
        // The receiver gets broadcasts for every property, and only readings of this screen's
        // property count.
        if(!propertyKey.equals(mMainPropertyName)) return;

        // check value and ranges
        int selectedValue = intent.getIntExtra("value",0);
        // A reading outside the range, such as 7 when the maximum is 4, is ignored and keeps the
        // current selection.
        if(selectedValue < mMinChoice || selectedValue > mMaxChoice) return;
        mSelectedItem = selectedValue;

        // check selected item and uncheck the others
        for (Map.Entry<Integer,ListItem> entry : mHashListItems.entrySet()) {
            // Exactly one row is checked. If the value has no row because its resource is missing,
            // every switch is cleared.
            setSwitchValue(entry.getValue(),entry.getKey() == mSelectedItem);
        }
    }

    private void setSwitchValue(ListItem listItem,Boolean value) {

        View itemView = listItem.getView();
        // A row with no view yet is skipped and keeps whatever switch state it is later drawn
        // with.
        if(itemView == null) return;
        SwitchCompat switchCompat = itemView.findViewById(R.id.switchCompat);
        if(switchCompat == null) return;
        switchCompat.setChecked(value);
    }


    // broadcast receiver for blutooth events
    // - data available
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
