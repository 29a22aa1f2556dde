/*
 * Runs a device test screen over BLE, with a controller reset switch, an air slider row and three
 * relay switches. onResume registers mGattUpdateReceiver and asks GlobalAssistant to fetch the
 * four PROPERTIES, and onPause undoes both; registration and unregistration must stay paired.
 * Incoming broadcasts go through dataReceived, which updates the slider row, unchecks the reset
 * switch and forces the auto/manual property to 1. onDestroy writes the first auto/manual reading
 * back. Before each write, a user touch on a switch or the slider stops property fetching.
 * Fetching starts again only on the next onResume.
 */
package com.jallera.schiedel.ui.advanced;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity
{
    // Properties
    private static final String MAIN_PROPERTY = "cTest";
    private static final String CONTROLLER_RESET_PROPERTY = "cControllerReset";
    private static final String SLIDER_PROPERTY = "cAirSlider";
    private static final String AUTO_MANUAL_PROPERTY = "cAirSliderAutoManual";
    /**
     * This array is handed to setCurrentProperties as the set of keys to fetch; dataReceived
     * handles only these four keys.
     */
    private static final String[] PROPERTIES = {MAIN_PROPERTY, CONTROLLER_RESET_PROPERTY, SLIDER_PROPERTY, AUTO_MANUAL_PROPERTY};

    private BLEProperties mBLEProperties;
    private BLEProperty mMainProperty;
    private BLEProperty mSliderProperty;
    private BLEProperty mResetControllerProperty;
    private BLEProperty mAutoManualProperty;

    // Item types
    private final static String TYPE_RELAY = "typeRelay";
    private final static String TYPE_CONTROLLER = "typeController";

    // Values
    private static final int TEST_ACTIVE = 1;
    private static final int TEST_RELAY_1 = 2;
    private static final int TEST_RELAY_2 = 4;
    private static final int TEST_RELAY_3 = 8;

    /**
     * Milliseconds (6 s) before the reset switch is unchecked again after a reset write.
     */
    private static final int CONTROLLER_RESET_TIME = 6000;

    private GlobalAssistant globalAssistant;

    private Handler mHandler;
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    private Utils mUtils;
    private Activity mActivity;

    // Gatt intent filter
    private IntentFilter mGattIntentFilter;

    // List items
    private ListItem mTestRelay1;
    private ListItem mTestRelay2;
    private ListItem mTestRelay3;
    private ListItem mProgressItem;
    private ListItem mControllerReset;

    // Auto manual state
    private int mAutoManualInitialValue = -1;
    private int mAutoManualValue = -1;

    // Slider state
    private int mSliderInitialValue = -1;
    /**
     * The last slider value shown from a reading or written by the user; dataReceived compares
     * against it so a reading equal to it does not move the bar.
     */
    private int mSliderValue = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so the delayed uncheck runs on the UI thread.
        mHandler = new Handler();
        mActivity = this;

        // Get properties
        mBLEProperties = new BLEProperties();
        mMainProperty = mBLEProperties.getProperty(MAIN_PROPERTY);
        mResetControllerProperty = mBLEProperties.getProperty(CONTROLLER_RESET_PROPERTY);
        mSliderProperty = mBLEProperties.getProperty(SLIDER_PROPERTY);
        mAutoManualProperty = mBLEProperties.getProperty(AUTO_MANUAL_PROPERTY);

        // BLE receiver
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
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
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registerReceiver in onResume; removing either side leaks the receiver or
        // makes this call throw.
        unregisterReceiver(mGattUpdateReceiver);
        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Restores the auto manual value
        if (mAutoManualInitialValue != mAutoManualValue)
            globalAssistant.writeData(mAutoManualProperty, mAutoManualInitialValue);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent by this app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter,
                                       ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void saveRelayTestValues()
    {
        // TEST_ACTIVE is always set, so even with every relay off the written value is 1.
        int testValue = TEST_ACTIVE;

        if (getSwitchValue(mTestRelay1))
            testValue |= TEST_RELAY_1;

        if (getSwitchValue(mTestRelay2))
            testValue |= TEST_RELAY_2;

        if (getSwitchValue(mTestRelay3))
            testValue |= TEST_RELAY_3;

        // The whole mask is written on every relay toggle, so each switch's state is re-sent each
        // time.
        globalAssistant.writeData(mMainProperty, testValue);
    }

    private void saveSliderValue()
    {
        // getView is null while the row is not bound; then nothing is recorded or written.
        View progressLayout = mProgressItem.getView();
        if (progressLayout == null)
            return;

        SeekBar seekBar = progressLayout.findViewById(R.id.seekBar);
        if (seekBar == null)
            return;

        // Recording the value here makes the matching reading that follows skip the seek bar
        // update in dataReceived.
        mSliderValue = seekBar.getProgress();
        globalAssistant.writeData(mSliderProperty, mSliderValue);
    }

    private void saveControllerResetValue()
    {
        View listLayout = mControllerReset.getView();
        if (listLayout == null)
            return;

        SwitchCompat switchCompat = listLayout.findViewById(R.id.switchCompat);
        if (switchCompat == null)
            return;

        // Only turning the switch on writes anything; unchecking it by hand does nothing.
        if (!switchCompat.isChecked())
            return;

        globalAssistant.writeData(mResetControllerProperty, 170);

        // The delayed setChecked(false) is not a press, so the isPressed check in setCheckListItem
        // keeps it from writing again.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                switchCompat.setChecked(false);
            }
        }, CONTROLLER_RESET_TIME);
    }

    private void setTexts()
    {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.test);
        subtitleText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems()
    {
        // Controller reset
        mControllerReset = setCheckListItem(getString(R.string.controller_reset),
                                            TYPE_CONTROLLER);

        // Slider
        mProgressItem = new ListItem(ListItem.PROGRESS_ITEM);
        // Placeholder text and icon until the first slider reading or drag replaces them.
        mProgressItem.setMainText("--%");
        mProgressItem.setMainIcon(ContextCompat.getDrawable(this, R.drawable.ic_air_slider_0));

        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // This fires both for user drags and for setProgress in dataReceived; it only
                // updates the label and icon, and the write happens in onStopTrackingTouch.
                View progressLayout = mProgressItem.getView();
                if (progressLayout == null)
                    return;

                // Text
                TextView mainText = progressLayout.findViewById(R.id.mainText);
                if (mainText != null)
                    mainText.setText(progress + "%");

                setSliderIcon(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // Fetching stops while dragging so incoming readings cannot move the bar under the
                // user's finger.
                globalAssistant.stopGettingProperties();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Writes once, on release, not for every progress step.
                saveSliderValue();
            }
        };
        mProgressItem.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mListItems.add(mProgressItem);

        // Relay tests
        mTestRelay1 = setCheckListItem(getString(R.string.relay) + " 1", TYPE_RELAY);
        mTestRelay2 = setCheckListItem(getString(R.string.relay) + " 2", TYPE_RELAY);
        mTestRelay3 = setCheckListItem(getString(R.string.relay) + " 3", TYPE_RELAY);

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Creates a switch row, appends it to mListItems and returns it, so call order fixes the row
     * order: controller reset, slider, relays 1 to 3.
     */
    private ListItem setCheckListItem(String text,
                                      final String itemType)

    {
        ListItem listItem = new ListItem(ListItem.SWITCH_ITEM);
        listItem.setMainText(text);

        // On checked change listener
        CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // If the change is on the item
                if (buttonView.isPressed())
                {
                    // Fetching stops before the write so a stale reading does not overwrite the
                    // change on screen.
                    globalAssistant.stopGettingProperties();

                    switch (itemType)
                    {
                        case TYPE_RELAY:
                            saveRelayTestValues();
                            break;
                        case TYPE_CONTROLLER:
                            saveControllerResetValue();
                            break;
                    }
                }
            }
        };
        listItem.setOnCheckedChangeListener(onCheckChangeListener);

        // Add to the list
        mListItems.add(listItem);

        return listItem;
    }

    private void startCommunication()
    {
        // The property list must be set before fetching starts, so startGettingProperties works on
        // these keys.
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            dataReceived(intent);
        }
    };

    private void dataReceived(Intent intent)
    {
        // A broadcast missing either extra is ignored; because of this check the default 0 below
        // is never used.
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey"))
            return;

        String propertyKey = intent.getStringExtra("propertyKey");
        int value = intent.getIntExtra("value", 0);

        switch (propertyKey)
        {
            // Readings of the main test value do not change the screen.
            case MAIN_PROPERTY:
                break;

            case CONTROLLER_RESET_PROPERTY:
                // Any reading of the reset property unchecks the switch, whatever its value.
                setSwitchValue(mControllerReset, false);
                break;

            case SLIDER_PROPERTY:
                if (mSliderInitialValue < 0)
                    mSliderInitialValue = value;

                // The icon follows every reading, even one equal to the current value.
                setSliderIcon(value);

                // Equal values stop here, so a reading of the value the user just released does
                // not reset the bar.
                if (mSliderValue == value)
                    break;

                View progressLayout = mProgressItem.getView();
                // Returns with mSliderValue unchanged, so the same value arriving once the row is
                // bound refreshes the seek bar.
                if (progressLayout == null)
                    return;

                mSliderValue = value;

                SeekBar seekBar = progressLayout.findViewById(R.id.seekBar);
                if (seekBar != null)
                    seekBar.setProgress(mSliderValue);

                TextView mainText = progressLayout.findViewById(R.id.mainText);
                if (mainText != null)
                    mainText.setText(mSliderValue + "%");

                break;

            case AUTO_MANUAL_PROPERTY:
                if (mAutoManualInitialValue < 0)
                    mAutoManualInitialValue = value;

                if (mAutoManualValue == value)
                    break;

                // Any reading other than the last set value forces the property to 1. Example: a
                // reading of 0 stores 0 as the initial value and writes 1, and the next reading of
                // 1 then matches and stops here.
                mAutoManualValue = 1;
                globalAssistant.writeData(mAutoManualProperty, mAutoManualValue);
                break;
        }
    }

    private void setSliderIcon(int value)
    {
        // Slider icon
        int resourceId;
        // Three bands: for example 80 picks icon 3, 60 picks icon 2 and 30 picks icon 1. Icon 0
        // appears only as the placeholder set in setListItems.
        if (value >= 75)
            resourceId = R.drawable.ic_air_slider_3;
        else if (value >= 50)
            resourceId = R.drawable.ic_air_slider_2;
        else
            resourceId = R.drawable.ic_air_slider_1;

        View progressLayout = mProgressItem.getView();
        if (progressLayout == null)
            return;

        ImageView mainIcon = progressLayout.findViewById(R.id.mainIcon);
        if (mainIcon == null)
            return;

        // The theme-aware getDrawable overload exists only from API 21 (Lollipop), so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mainIcon.setImageDrawable(getResources().getDrawable(resourceId, mActivity.getTheme()));
        else
            mainIcon.setImageDrawable(getResources().getDrawable(resourceId));
    }

    /**
     * Does nothing when the row is unbound or has no switch view.
     */
    private void setSwitchValue(ListItem listItem,
                                Boolean checked)
    {
        View view = listItem.getView();
        if (view == null)
            return;

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null)
            return;

        switchCompat.setChecked(checked);
    }

    /**
     * Returns false for an unbound row, so that relay's bit is left out of the mask written by
     * saveRelayTestValues.
     */
    private Boolean getSwitchValue(ListItem listItem)
    {
        View view = listItem.getView();
        if (view == null)
            return false;

        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null)
            return false;

        return switchCompat.isChecked();
    }
}
