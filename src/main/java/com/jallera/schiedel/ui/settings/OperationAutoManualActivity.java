/*
 * Shows and edits two BLE device settings: an auto/manual switch and an air slider position in
 * percent. onResume registers a receiver for data broadcasts and has GlobalAssistant poll both
 * property keys. dataReceived routes each broadcast either to the switch or to the seek bar, the
 * position text and the icon. When the user touches either control, polling stops and the Save
 * text appears. Save writes the switch value and, only when the switch is on, the seek bar value;
 * onPause stops polling and unregisters the receiver, so registration and unregistration must stay
 * paired.
 */
package com.jallera.schiedel.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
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

public class OperationAutoManualActivity extends AppCompatActivity {

    private static final String AUTO_MANUAL_PROPERTY = "cAirSliderAutoManual";
    private static final String SLIDER_PROPERTY = "cAirSlider";
    /**
     * Keys handed to GlobalAssistant in startCommunication. dataReceived's switch has no default
     * case, so broadcasts for any other key change nothing here.
     */
    private static final String[] PROPERTIES = {
            SLIDER_PROPERTY,
            AUTO_MANUAL_PROPERTY
    };
    private Utils mUtils;
    private GlobalAssistant globalAssistant;
    private TextView mSaveButton;
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();
    private IntentFilter mGattIntentFilter;
    /**
     * The three rows are kept as fields so later broadcasts and the save path can reach their
     * bound views.
     */
    private ListItem mMotorPositionItem;
    private BLEProperty mAirSliderProperty;
    private BLEProperty mAutoManualProperty;
    private ListItem mAutoManualItem;
    private ListItem mProgressItem;
    /**
     * Used in setSliderIcon as the source of the theme for loading drawables.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;

        // Looks up the property descriptors that writeData needs, by the same keys that
        // dataReceived matches.
        BLEProperties BLEProperties = new BLEProperties();
        mAirSliderProperty = BLEProperties.getProperty(SLIDER_PROPERTY);
        mAutoManualProperty = BLEProperties.getProperty(AUTO_MANUAL_PROPERTY);

        // Only broadcasts with this action reach mGattUpdateReceiver and so dataReceived.
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        // The adapter shares mListItems, so rows added later in setListItems appear after
        // notifyDataSetChanged.
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // The Save button must be assigned before setListItems, because the row listeners show it.
        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValues();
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
        // Polling is paused while the screen is hidden; onResume restarts it through
        // startCommunication.
        globalAssistant.stopGettingProperties();
        unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalAssistant.setActiveActivity(this);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
    }

    private void saveValues() {
        // Hidden again until the next user edit of the switch or the seek bar shows it.
        mSaveButton.setVisibility(View.GONE);
        saveAutoManualValue();
    }

    private void saveAutoManualValue() {
        View view = mAutoManualItem.getView();
        // If the switch row has no bound view, nothing is written at all, not even the slider
        // value.
        if (view == null) return;
        SwitchCompat switchCompat = view.findViewById(R.id.switchCompat);
        if (switchCompat == null) return;
        // A checked switch is written as 1 and an unchecked one as 0.
        int value = (switchCompat.isChecked()) ? 1 : 0;
        globalAssistant.writeData(mAutoManualProperty, value);

        // The slider is written only in mode 1. For example, checked with the seek bar at 40
        // writes 1 and then 40, while unchecked writes only 0.
        if (value == 1) {
            saveSliderValue();
        }
    }

    private void saveSliderValue() {
        View view = mProgressItem.getView();
        if (view == null) return;
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        if (seekBar == null) return;
        globalAssistant.writeData(mAirSliderProperty, seekBar.getProgress());
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.operation_auto_manual);
        subtitleText.setText(R.string.user_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        mMotorPositionItem = new ListItem(ListItem.MOTOR_POSITION_ITEM);
        mMotorPositionItem.setMainText(getString(R.string.operation_motor_position));
        // Placeholder shown until the first slider value arrives or the seek bar moves.
        mMotorPositionItem.setNumber("---%");

        mProgressItem = new ListItem(ListItem.PROGRESS_MOTOR_ITEM);
        mProgressItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mProgressItem.getView();
                // Runs for user drags and for setProgress from dataReceived alike; progress 40
                // shows "40%".
                String valueStr = Integer.toString(progress) + "%";
                setMotorPosition(valueStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops polling so that incoming values do not move the bar under the user's
                // finger. Within this screen, only onResume starts polling again.
                globalAssistant.stopGettingProperties();
                mSaveButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Row order in the list: the seek bar first, then the position text, then the switch.
        mListItems.add(mProgressItem);
        mListItems.add(mMotorPositionItem);

        mAutoManualItem = new ListItem(ListItem.SWITCH_ITEM);
        mAutoManualItem.setMainText(getString(R.string.operation_auto_manual));
        mAutoManualItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed separates a user tap from setChecked in dataReceived, so incoming
                // values neither stop polling nor show Save.
                if (buttonView.isPressed()) {
                    globalAssistant.stopGettingProperties();
                    mSaveButton.setVisibility(View.VISIBLE);
                }
            }
        });
        mListItems.add(mAutoManualItem);

        mListAdapter.notifyDataSetChanged();
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String property = intent.getStringExtra("propertyKey");
            int value = intent.getIntExtra("value", 0);
            // Both branches return early when a row has no bound view, leaving that control
            // unchanged.
            switch (property){
                case AUTO_MANUAL_PROPERTY:
                    View switchView = mAutoManualItem.getView();
                    if (switchView == null) return;
                    SwitchCompat switchCompat = switchView.findViewById(R.id.switchCompat);
                    if (switchCompat == null) return;
                    // Any positive value checks the switch; 0 or a negative value unchecks it.
                    switchCompat.setChecked(value > 0);
                    break;
                case SLIDER_PROPERTY:
                    View progressView = mProgressItem.getView();
                    // The position text is updated before the null check, so it changes even while
                    // the seek bar row is not bound.
                    String valueStr = Integer.toString(value) + "%";
                    setMotorPosition(valueStr);
                    if (progressView == null) return;
                    SeekBar seekBar = progressView.findViewById(R.id.seekBar);
                    // setProgress also fires onProgressChanged, which writes the same percent text
                    // again.
                    if (seekBar != null) seekBar.setProgress(value);
                    setSliderIcon(value);
                    break;
            }
        }
    }

    private void setSliderIcon(int value) {
        int drawableId;
        // Three icon bands: 75 and above, 50 to 74, and below 50. For example, 60 selects
        // ic_air_slider_2 and 20 selects ic_air_slider_1.
        if (value >= 75) drawableId = R.drawable.ic_air_slider_3;
        else if (value >= 50) drawableId = R.drawable.ic_air_slider_2;
        else drawableId = R.drawable.ic_air_slider_1;

        View view = mProgressItem.getView();
        if (view == null) return;
        ImageView iconView = view.findViewById(R.id.mainIcon);
        if (iconView == null) return;
        // On Lollipop and later, the drawable is resolved against the activity theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            iconView.setImageDrawable(getResources().getDrawable(drawableId, mActivity.getTheme()));
        else
            iconView.setImageDrawable(getResources().getDrawable(drawableId));
    }

    private void setMotorPosition(String valueStr) {
        View view = mMotorPositionItem.getView();
        if (view == null) return;
        TextView textView = view.findViewById(R.id.numberText);
        textView.setText(valueStr);
    }

    /**
     * Created with the activity and registered only between onResume and onPause.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
}
