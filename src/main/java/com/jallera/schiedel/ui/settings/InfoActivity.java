/*
 * Lists the app name, the installed package's version and build, and the controller and Bluetooth
 * module versions. Each module version comes from two properties fetched through the shared
 * GlobalAssistant while the activity is resumed. The integer in each broadcast is split into bits,
 * and bit ranges fill three dotted parts plus an optional Alpha or Beta tag with a development
 * number. The parts arrive in separate broadcasts, so they are held in fields and the row text is
 * rebuilt after every update. A row can therefore show a partial version such as ".2.7" until its
 * second property arrives.
 */
package com.jallera.schiedel.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.List;

public class InfoActivity extends AppCompatActivity {

    /**
     * The plain property of each pair carries the second and third version parts; its "2" partner
     * carries the first part and the pre-release bits.
     */
    private static final String CONTROLLER_VERSION_PROPERTY = "cControllerVersion";
    private static final String CONTROLLER_VERSION_PROPERTY2 = "cControllerVersion2";
    private static final String BLUETOOTH_VERSION_PROPERTY = "cBluetoothVersion";
    private static final String BLUETOOTH_VERSION_PROPERTY2 = "cBluetoothVersion2";

    private static final String[] PROPERTIES = {
            CONTROLLER_VERSION_PROPERTY,
            CONTROLLER_VERSION_PROPERTY2,
            BLUETOOTH_VERSION_PROPERTY,
            BLUETOOTH_VERSION_PROPERTY2};

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;

    private IntentFilter mGattIntentFilter;

    private ListItem mControllerVersionItem;
    private ListItem mBluetoothVersionItem;

    private List<ListItem> mListItems = new ArrayList<>();

    /**
     * All of these start empty and fill as broadcasts arrive; the type is appended only when it
     * equals Alpha or Beta, so the empty default adds nothing.
     */
    private String mControllerVersionType = "";
    private String mControllerDevVersion = "";
    private String mControllerVersionPT1 = "";
    private String mControllerVersionPT2 = "";
    private String mControllerVersionPT3 = "";

    /**
     * The Bluetooth counterparts of the controller fields, filled and used the same way.
     */
    private String mBluetoothVersionType = "";
    private String mBluetoothDevVersion = "";
    private String mBluetoothVersionPT1 = "";
    private String mBluetoothVersionPT2 = "";
    private String mBluetoothVersionPT3 = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(this.getApplicationContext(), mListItems);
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
        // Stops fetching and unregisters the receiver, mirroring onResume so no broadcasts are
        // handled while the screen is paused.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // The receiver is registered before fetching starts, so the first replies have a handler.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }




    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.info);
        subtitleText.setText(R.string.user_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }


    private void setListItems() {
        String applicationVersion = "";
        // If the package lookup fails, the version stays empty and that row shows a blank main
        // text.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            if(pInfo != null) {
                applicationVersion = pInfo.versionName;
                int verCode = pInfo.versionCode;
                // For example versionName 1.4 with code 12 gives "1.4, build 12".
                applicationVersion += ", build " + verCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // setListItem puts the value in the main text and the label in the description; the app
        // name is a fixed string.
        setListItem("INflame! GRANDE", getString(R.string.application_name));
        setListItem(applicationVersion, getString(R.string.application_version));
        // These two rows are kept so dataReceived can replace their main text later; they start
        // blank.
        mControllerVersionItem = setListItem("", getString(R.string.controller_version));
        mBluetoothVersionItem = setListItem("", getString(R.string.bluetooth_version));

        mListAdapter.notifyDataSetChanged();
    }


    /**
     * Appends without notifying the adapter; setListItems notifies once after all four rows are
     * added.
     */
    private ListItem setListItem(String mainText, String description) {
        ListItem item = new ListItem(ListItem.DESCRIPTION_ITEM);
        item.setMainText(mainText);
        item.setDescription(description);
        mListItems.add(item);
        return item;
    }


    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String key = intent.getStringExtra("propertyKey");
            // A missing int falls back to 0, so every part it feeds becomes "0".
            int number = intent.getIntExtra("value", 0);
            boolean[] bitArr = mUtils.getBitsArray(number);
            switch (key) {
                case CONTROLLER_VERSION_PROPERTY:
                    // The plain property's bits 8–15 and 0–7 become the second and third parts.
                    mControllerVersionPT2 = ""+mUtils.getBitsValue(bitArr, 8,15);
                    mControllerVersionPT3 = ""+mUtils.getBitsValue(bitArr, 0,7);
                    setControllerVersionText();
                    break;
                case CONTROLLER_VERSION_PROPERTY2:
                    // Bit 15 gives Alpha and wins over bit 14, which gives Beta, and bits 8–13
                    // hold the development number. When neither bit is set, the type and number
                    // keep whatever they held before.
                    if (bitArr[15] || bitArr[14]) {
                        mControllerVersionType = bitArr[15] ? "Alpha" : "Beta";
                        mControllerDevVersion = ""+mUtils.getBitsValue(bitArr, 8, 13);
                    }
                    mControllerVersionPT1 = ""+mUtils.getBitsValue(bitArr, 0,7);
                    setControllerVersionText();
                    break;
                case BLUETOOTH_VERSION_PROPERTY:
                    mBluetoothVersionPT2 = ""+mUtils.getBitsValue(bitArr, 8, 15);
                    mBluetoothVersionPT3 = ""+mUtils.getBitsValue(bitArr, 0, 7);
                    setBluetoothVersionText();
                    break;
                case BLUETOOTH_VERSION_PROPERTY2:
                    if (bitArr[15] || bitArr[14]) {
                        mBluetoothVersionType = bitArr[15] ? "Alpha" : "Beta";
                        mBluetoothDevVersion = ""+mUtils.getBitsValue(bitArr, 8, 13);
                    }
                    mBluetoothVersionPT1 = ""+mUtils.getBitsValue(bitArr, 0,7);
                    setBluetoothVersionText();
                    break;
            }
        }
    }


    private void setControllerVersionText() {
        // For example parts 1, 2 and 7 with type Beta and development number 3 give "1.2.7 Beta
        // 3".
        String version = mControllerVersionPT1 + "." + mControllerVersionPT2 + "." +mControllerVersionPT3;
        if (mControllerVersionType.equals("Alpha") || mControllerVersionType.equals("Beta"))
            version += " " + mControllerVersionType + " " + mControllerDevVersion;
        mControllerVersionItem.setMainText(version);
        mListAdapter.notifyDataSetChanged();
    }


    private void setBluetoothVersionText() {
        // Same layout as the controller text, built from the Bluetooth fields.
        String version = mBluetoothVersionPT1 + "." + mBluetoothVersionPT2 + "." +mBluetoothVersionPT3;
        if (mBluetoothVersionType.equals("Alpha") || mBluetoothVersionType.equals("Beta"))
            version += " " + mBluetoothVersionType + " " + mBluetoothDevVersion;
        mBluetoothVersionItem.setMainText(version);
        mListAdapter.notifyDataSetChanged();
    }


    // Handles various BLE events.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast that matches the filter goes here; dataReceived ignores intents that
            // lack either extra.
            dataReceived(intent);
        }
    };



}
