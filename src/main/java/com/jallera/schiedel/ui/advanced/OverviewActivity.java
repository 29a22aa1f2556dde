/*
 * Shows a live status list for the connected device: temperatures, air slider position, relay
 * functions and states, and door switch modes and states. onCreate builds one ListItem per row and
 * indexes it by key. onResume registers the receiver and starts polling PROPERTIES, and each
 * ACTION_DATA_AVAILABLE broadcast goes through dataReceived, which formats the value into the
 * matching row and refreshes the adapter. cSensorError and cAirSliderInitialized only set flags
 * that decide whether later readings are shown. _RelayStatus feeds three derived rows, and each
 * _bDoorSwN also writes a DoorNStatus row using the mode that DoorSwModeN stored.
 */
package com.jallera.schiedel.ui.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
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

public class OverviewActivity extends AppCompatActivity {

    /**
     * Keys handed to the polling code on every resume. The row keys differ from these:
     * RelayStatus1-3 and Door1Status/Door2Status are never polled but are derived, while
     * cSensorError, cAirSliderInitialized and _RelayStatus have no row of their own.
     */
    private static final String[] PROPERTIES = {
            "cSensorError",
            "cAirSliderInitialized",
            "cAmbientTemp",
            "BoardTemp",
            "cAirSlider",
            "vTcTemp1",
            "vPtTempDec1",
            "vPtTempDec2",
            "vPtTempDec3",
            "_RelayStatus",
            "_RelayFunct1",
            "_RelayFunct2",
            "_RelayFunct3",
            "DoorSwMode1",
            "DoorSwMode2",
            "_bDoorSw1",
            "_bDoorSw2"
    };

    /**
     * Door switch mode values as received for DoorSwMode1/2; setDoorSwitchValue also compares the
     * raw switch input against DOOR_SWITCH_OFF, so any nonzero input takes the other branch.
     */
    private static final int DOOR_SWITCH_OFF = 0;
    private static final int DOOR_SWITCH_NC = 1;
    private static final int DOOR_SWITCH_NO = 2;

    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * Both collections hold the same ListItem objects: the list gives the adapter its row order
     * and the map finds a row by key, so editing an item found through the map and then notifying
     * the adapter updates the screen.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private HashMap<String, ListItem> mHashListItems = new HashMap<>();

    /**
     * Each gate starts false and is set only by cAirSliderInitialized or cSensorError, so a
     * reading that arrives before its gate opens is dropped and the row keeps "- - -".
     */
    private boolean mAirSliderInitialized = false;
    private boolean mAmbientTempInitialized = false;
    private boolean mTcTempInitialized = false;
    private boolean mPT1Initialized = false;
    private boolean mPT2Initialized = false;
    private boolean mPT3Initialized = false;

    /**
     * Last accepted mode per door switch, keyed 1 or 2; it stays empty until a DoorSwMode value in
     * 0..2 arrives, and setDoorSwitchValue does nothing while its entry is missing.
     */
    private SparseArray<Integer> mDoorSwMode = new SparseArray<Integer>();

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
        mUtils = new Utils();
        mActivity = this;

        // Define intent filter
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(llm);

        // setListItems must run after the adapter is created, since it fills mListItems and ends
        // by notifying mListAdapter.
        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling stops and the receiver is removed here, and onResume registers it again before
        // restarting the reads, so the register and unregister calls always come in pairs.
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

        titleText.setText(R.string.overview);
        subtitleText.setText(R.string.advanced_settings);
        overtitleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the list items
     */
    private void setListItems()
    {
        // The call order here is the on-screen row order, and every row shows "- - -" until a
        // value for its key arrives.
        setListItem("cAmbientTemp", getString(R.string.sensor_menu_ambient));
        setListItem("BoardTemp", getString(R.string.sensor_menu_board));
        setListItem("cAirSlider", getString(R.string.sensor_menu_air_slider));
        setListItem("vTcTemp1", getString(R.string.sensor_menu_ktype));
        setListItem("vPtTempDec1", getString(R.string.sensor_menu_pt1));
        setListItem("vPtTempDec2", getString(R.string.sensor_menu_pt2));
        setListItem("vPtTempDec3", getString(R.string.sensor_menu_pt3));

        // RelayStatusN and DoorNStatus are row keys only; dataReceived fills them from the
        // _RelayStatus bit mask and through setDoorSwitchValue.
        setListItem("_RelayFunct1", getString(R.string.relay) + " 1 " + getString(R.string.function));
        setListItem("RelayStatus1", getString(R.string.relay) + " 1 " + getString(R.string.status));

        setListItem("_RelayFunct2", getString(R.string.relay) + " 2 " + getString(R.string.function));
        setListItem("RelayStatus2", getString(R.string.relay) + " 2 " + getString(R.string.status));

        setListItem("_RelayFunct3", getString(R.string.relay) + " 3 " + getString(R.string.function));
        setListItem("RelayStatus3", getString(R.string.relay) + " 3 " + getString(R.string.status));

        setListItem("DoorSwMode1", getString(R.string.switch_title) + " 1");
        setListItem("_bDoorSw1", getString(R.string.switch_title) + " 1 " + getString(R.string.status));
        setListItem("Door1Status", getString(R.string.door_title) + " 1 " + getString(R.string.status));

        setListItem("DoorSwMode2", getString(R.string.switch_title) + " 2");
        setListItem("_bDoorSw2", getString(R.string.switch_title) + " 2 " + getString(R.string.status));
        setListItem("Door2Status", getString(R.string.door_title) + " 2 " + getString(R.string.status));

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a new item to the list
     * @param key     Current property key name
     * @param name    Item name
     */
    private void setListItem(String key, String name)
    {
        ListItem item = new ListItem(ListItem.DESCRIPTION_ITEM);
        item.setMainText("- - -");
        item.setDescription(name);
        mListItems.add(item);
        mHashListItems.put(key, item);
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
        // A broadcast that lacks either extra is ignored and the list is not refreshed;
        // getIntExtra falls back to 0 if the value is not an int.
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey"))
        {
            String propertyKey = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            // Null for keys without a row, such as cSensorError and _RelayStatus, which fetch
            // their target rows by name instead.
            ListItem currentListItem = mHashListItems.get(propertyKey);

            switch (propertyKey)
            {
                case "cAirSlider":
                {
                    // The percentage is shown only after cAirSliderInitialized has reported 1; for
                    // example, 40 is shown as "40 %".
                    if (mAirSliderInitialized && currentListItem != null)
                    {
                        currentListItem.setMainText(value + " %");
                    }
                    break;
                }
                case "vTcTemp1":
                {
                    if (mTcTempInitialized && currentListItem != null)
                    {
                        currentListItem.setMainText(value + " " + getString(R.string.celsius));
                    }
                    break;
                }
                case "cAirSliderInitialized":
                {
                    ListItem airSliderItem = mHashListItems.get("cAirSlider");

                    // Any value other than 1 closes the gate and blanks the slider row at once, so
                    // an old percentage does not stay on screen.
                    mAirSliderInitialized = value == 1;
                    if (!mAirSliderInitialized && airSliderItem != null)
                    {
                        airSliderItem.setMainText("- - -");
                    }
                    break;
                }
                case "cAmbientTemp":
                {
                    if (mAmbientTempInitialized && currentListItem != null)
                    {
                        currentListItem.setMainText(value + " " + getString(R.string.celsius));
                    }
                    break;
                }
                case "vPtTempDec1":
                {
                    // PT readings arrive in tenths of a degree and are shown with a decimal comma.
                    // For example, 235 becomes 23.5 and then "23,5", 230 becomes "23,0", and -5
                    // becomes "-0,5".
                    if (mPT1Initialized)
                    {
                        String num = (float) value / 10.0 + "";
                        num = num.replace('.', ',');
                        currentListItem.setMainText(num + " " + getString(R.string.celsius));
                    }
                    break;
                }
                case "vPtTempDec2":
                {
                    if (mPT2Initialized)
                    {
                        String num = (float) value / 10.0 + "";
                        num = num.replace('.', ',');
                        currentListItem.setMainText(num + " " + getString(R.string.celsius));
                    }
                    break;
                }
                case "vPtTempDec3":
                {
                    if (mPT3Initialized)
                    {
                        String num = (float) value / 10.0 + "";
                        num = num.replace('.', ',');
                        currentListItem.setMainText(num + " " + getString(R.string.celsius));
                    }
                    break;
                }
                case "cSensorError":
                {
                    // One bit per sensor error flag
                    boolean[] statusBools = new boolean[16];
                    for (int i = 0; i < 16; i++)
                    {
                        statusBools[i] = ((value & (1 << i)) != 0);
                    }

                    // Gates are recomputed on every error word, so a sensor whose bits clear shows
                    // readings again from its next value, but its row stays "- - -" until then.
                    currentListItem = mHashListItems.get("cAmbientTemp");
                    mAmbientTempInitialized = !(statusBools[4] || statusBools[12]);
                    if (!mAmbientTempInitialized && currentListItem != null)
                    {
                        currentListItem.setMainText("- - -");
                    }

                    currentListItem = mHashListItems.get("vTcTemp1");
                    mTcTempInitialized = !(statusBools[3] || statusBools[11]);
                    if (!mTcTempInitialized && currentListItem != null)
                    {
                        currentListItem.setMainText("- - -");
                    }

                    currentListItem = mHashListItems.get("vPtTempDec1");
                    mPT1Initialized = !(statusBools[0] || statusBools[8]);
                    if (!mPT1Initialized && currentListItem != null)
                    {
                        currentListItem.setMainText("- - -");
                    }

                    currentListItem = mHashListItems.get("vPtTempDec2");
                    mPT2Initialized = !(statusBools[1] || statusBools[9]);
                    if (!mPT2Initialized && currentListItem != null)
                    {
                        currentListItem.setMainText("- - -");
                    }

                    currentListItem = mHashListItems.get("vPtTempDec3");
                    mPT3Initialized = !(statusBools[2] || statusBools[10]);
                    if (!mPT3Initialized && currentListItem != null)
                    {
                        currentListItem.setMainText("- - -");
                    }

                    break;
                }
                case "_RelayStatus":
                {
                    // One bit per relay
                    boolean[] relayStatuses = new boolean[16];
                    for (int i = 0; i < 16; i++)
                    {
                        relayStatuses[i] = ((value & (1 << i)) != 0);
                    }

                    currentListItem = mHashListItems.get("RelayStatus1");
                    if (currentListItem != null)
                    {
                        currentListItem.setMainText(relayStatuses[0] ? getString(R.string.on) : getString(R.string.off));
                    }

                    currentListItem = mHashListItems.get("RelayStatus2");
                    if (currentListItem != null)
                    {
                        currentListItem.setMainText(relayStatuses[1] ? getString(R.string.on) : getString(R.string.off));
                    }

                    currentListItem = mHashListItems.get("RelayStatus3");
                    if (currentListItem != null)
                    {
                        currentListItem.setMainText(relayStatuses[2] ? getString(R.string.on) : getString(R.string.off));
                    }

                    break;
                }
                case "_RelayFunct1":
                case "_RelayFunct2":
                case "_RelayFunct3":
                {
                    // Codes 0..6 select the string resource relay_function_N, which is looked up
                    // by name. An out-of-range code or a missing row returns at once, leaves the
                    // row unchanged and skips the adapter refresh.
                    if (value < 0 || value > 6 || currentListItem == null)
                    {
                        return;
                    }

                    int resId = getResources().getIdentifier("relay_function_" + value,
                            "string", getPackageName());
                    currentListItem.setMainText(getString(resId));
                    break;
                }
                case "DoorSwMode1":
                {
                    setDoorSwitchMode(currentListItem, value, 1);
                    break;
                }
                case "DoorSwMode2":
                {
                    setDoorSwitchMode(currentListItem, value, 2);
                    break;
                }
                case "_bDoorSw1":
                {
                    setDoorSwitchValue(currentListItem, value, 1);
                    break;
                }
                case "_bDoorSw2":
                {
                    setDoorSwitchValue(currentListItem, value, 2);
                    break;
                }
                default:
                {
                    if (currentListItem != null)
                    {
                        currentListItem.setMainText(value + " " + getString(R.string.celsius));
                    }
                    break;
                }
            }

            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only modes 0..2 are accepted; other values or a missing row leave both the stored mode and
     * the row unchanged. The label comes from doorswitch_mode_N, and the stored mode is what
     * setDoorSwitchValue reads later.
     */
    private void setDoorSwitchMode(ListItem currentListItem, int value, int index)
    {
        if (value < 0 || value > 2 || currentListItem == null)
        {
            return;
        }

        mDoorSwMode.put(index, value);

        int resId = getResources().getIdentifier("doorswitch_mode_" + value,
                "string", getPackageName());
        currentListItem.setMainText(getString(resId));
    }

    /**
     * Turns the raw switch input into a switch text for this row and a door text for DoorNStatus.
     * With nonzero input, NO mode gives inactive/open and NC gives active/open. With input 0, NO
     * gives active/close and NC gives inactive/close. OFF mode always gives inactive/inactive.
     */
    private void setDoorSwitchValue(ListItem currentListItem, int value, int index)
    {
        String doorText = getString(R.string.open);
        String switchInputText = getString(R.string.off);
        String switchText = getString(R.string.inactive);
        // -1 means this door's mode has not arrived yet, and the method then returns before
        // touching either row.
        int swMode = mDoorSwMode.get(index, -1);

        if (swMode < 0)
        {
            return;
        }

        if (value != DOOR_SWITCH_OFF)
        {
            if (swMode == DOOR_SWITCH_NO)
            {
                switchText = getString(R.string.inactive);
            }
            if (swMode == DOOR_SWITCH_NC)
            {
                switchText = getString(R.string.active);
            }
            if (swMode == DOOR_SWITCH_OFF)
            {
                doorText = getString(R.string.inactive);
            }
            else
            {
                doorText = getString(R.string.open);
            }
        }
        else
        {
            if (swMode == DOOR_SWITCH_NO)
            {
                switchText = getString(R.string.active);
            }
            if (swMode == DOOR_SWITCH_NC)
            {
                switchText = getString(R.string.inactive);
            }
            if (swMode == DOOR_SWITCH_OFF)
            {
                doorText = getString(R.string.inactive);
            }
            else
            {
                doorText = getString(R.string.close);
            }
        }

        currentListItem.setMainText(switchText);
        // The door row key is built from the index, so index 1 writes Door1Status and index 2
        // writes Door2Status.
        currentListItem = mHashListItems.get("Door" + index + "Status");
        if (currentListItem != null)
        {
            currentListItem.setMainText(doorText);
        }
    }

    private void setSwitchValue()
    {
    }
}
