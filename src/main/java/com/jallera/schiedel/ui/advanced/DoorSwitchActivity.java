/*
 * Lists the two door switches and shows each one's current mode as read over BLE. onCreate builds
 * two list items with placeholder descriptions and binds them to a RecyclerView adapter. onResume
 * registers a receiver for data broadcasts and has the shared application object poll both mode
 * properties; onPause stops the polling and unregisters the receiver. Each broadcast with a
 * matching property key replaces one item's description with a mode name, and tapping an item
 * opens SingleDoorSwitchActivity for that switch.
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

public class DoorSwitchActivity extends AppCompatActivity {

  private static final String DOORSWITCH1_PROPERTY = "DoorSwMode1";
  private static final String DOORSWITCH2_PROPERTY = "DoorSwMode2";
  /**
   * Keys handed to the shared object for polling; dataReceived matches incoming keys against the
   * same two names.
   */
  private static final String[] PROPERTIES = new String[]{DOORSWITCH1_PROPERTY, DOORSWITCH2_PROPERTY};

  private Activity mActivity;

  private GlobalAssistant globalAssistant;
  private Utils mUtils;

  private RecyclerView mRecyclerView;
  private ListAdapter mListAdapter;
  /**
   * The adapter holds this same list, so items are appended to it and notifyDataSetChanged is
   * called rather than passing a new list.
   */
  private List<ListItem> mListItems = new ArrayList<>();

  private ListItem Switch1Item;
  private ListItem Switch2Item;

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
    mActivity = this;

    mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

    //recycler view
    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

    mRecyclerView = findViewById(R.id.recyclerView);
    mListAdapter = new ListAdapter(getApplicationContext(), mListItems);

    mRecyclerView.setAdapter(mListAdapter);
    mRecyclerView.setLayoutManager(mLayoutManager);

    setTexts();
    setListItems();

    mUtils.setBackListener(this);
    mUtils.setMenuClickListeners(this);

  }

  @Override
  protected void onPause() {
    super.onPause();

    globalAssistant.stopGettingProperties();
    unregisterReceiver(mGattUpdateReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();

    globalAssistant.setActiveActivity(this);
    // Registration here is paired with unregisterReceiver in onPause, and unregistering a receiver
    // that was never registered throws IllegalArgumentException, so the two calls must stay
    // balanced.
    ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    // Polling starts only after the receiver is registered, so broadcasts sent as soon as polling
    // begins are not lost.
    startCommunication();
  }

  private void setTexts() {
    TextView title = this.findViewById(R.id.titleText);
    TextView subtitle = this.findViewById(R.id.subtitleText);

    LinearLayout subtitleLayout = this.findViewById(R.id.subtitleLayout);

    title.setText(R.string.doorswitch_menu);
    subtitle.setText(R.string.advanced_settings);

    subtitleLayout.setVisibility(View.VISIBLE);
  }

  private void setListItems() {
    Switch1Item = setSwitchListItem(1);
    Switch2Item = setSwitchListItem(2);

    mListAdapter.notifyDataSetChanged();
  }

  /**
   * Builds one item, appends it to the adapter's list and returns it so dataReceived can update
   * its description later; for switchNumber 2 the main text is the switch title followed by " 2".
   */
  private ListItem setSwitchListItem(int switchNumber) {
    ListItem item = new ListItem(ListItem.DESCRIPTION_ITEM);

    item.setNumber(switchNumber + "");

    item.setMainText(
        String.format("%s %d", getResources().getString(R.string.switch_title), switchNumber));
    item.setDescription("- - -");

    item.setOnListClickListener(new OnListClickListener() {
      @Override
      public void onClick(ListItem item) {
        Intent intent = new Intent(mActivity, SingleDoorSwitchActivity.class);
        // NO_HISTORY keeps the per-switch screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("switchNumber", switchNumber);
        mActivity.startActivity(intent);
      }
    });

    mListItems.add(item);

    return item;
  }

  private void startCommunication() {
    // The property list is set before polling starts, so the poll covers these two keys.
    globalAssistant.setCurrentProperties(PROPERTIES);
    globalAssistant.startGettingProperties();
  }

  private void dataReceived(Intent intent) {
    if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
      String property = intent.getStringExtra("propertyKey");
      // If the "value" extra is not an int, getIntExtra falls back to 0, which is treated as mode
      // 0.
      int value = intent.getIntExtra("value", 0);

      // Only modes 0 to 5 have name strings; any other value is dropped without touching the list.
      // For example, value 3 resolves the resource "doorswitch_mode_3".
      if (value < 0 || value > 5) {
        return;
      }

      String idString = "doorswitch_mode_" + value;
      int id = getResources().getIdentifier(idString, "string", getPackageName());
      String modeValue = getString(id);

      switch (property) {
      case DOORSWITCH1_PROPERTY:
        Switch1Item.setDescription(modeValue);
        break;
      case DOORSWITCH2_PROPERTY:
        Switch2Item.setDescription(modeValue);
        break;
      }

      // This refresh runs for every broadcast that passes the range check, including keys that
      // match neither switch.
      mListAdapter.notifyDataSetChanged();
    }
  }

}
