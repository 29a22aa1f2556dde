/*
 * Shows the motor type and motor run time read over BLE, and opens an editor for either one.
 * onCreate builds two list items with placeholder main texts and with their labels as
 * descriptions. onResume registers a data receiver and has the shared application object poll both
 * properties; onPause undoes both steps. Each incoming broadcast rewrites the matching item's main
 * text, turning the type into a name string and the run time into a number followed by a seconds
 * label. Tapping type opens SingleSelectionActivity limited to choices 1 to 2, and tapping run
 * time opens SingleValueActivity.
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
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MotorsActivity extends AppCompatActivity {

  private static final String TYPE_PROPERTY = "MotorType";
  private static final String RUN_TIME_PROPERTY = "MotorRunTime";
  /**
   * The same names are used as the switch cases in dataReceived, so a key added here needs a
   * matching case there before it is shown.
   */
  private static final String[] PROPERTIES = new String[]{TYPE_PROPERTY, RUN_TIME_PROPERTY};

  private Activity mActivity;

  private GlobalAssistant globalAssistant;
  private Utils mUtils;

  private RecyclerView mRecyclerView;
  private ListAdapter mListAdapter;
  private List<ListItem> mListItems = new ArrayList<>();

  private ListItem mTypeItem;
  private ListItem mRunTimeItem;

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

    // Stopping the poll and unregistering here mirror onResume, so no updates reach this screen
    // while another activity is in front, and polling restarts on return.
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

  private void setTexts() {
    TextView title = this.findViewById(R.id.titleText);
    TextView subtitle = this.findViewById(R.id.subtitleText);

    LinearLayout subtitleLayout = this.findViewById(R.id.subtitleLayout);

    title.setText(R.string.motor_menu);
    subtitle.setText(R.string.advanced_settings);

    subtitleLayout.setVisibility(View.VISIBLE);
  }

  private void setListItems() {
    mTypeItem = new ListItem(ListItem.DESCRIPTION_ITEM);

    // Here the main text holds the read value and the description holds the label, the reverse of
    // the door switch list.
    mTypeItem.setMainText("- - - ");
    mTypeItem.setDescription(getString(R.string.type));

    mTypeItem.setOnListClickListener(new OnListClickListener() {
      @Override
      public void onClick(ListItem item) {

        // The "motor_type_" prefix is the same one dataReceived uses to find type names, and
        // choices 1 and 2 are the only two type values it displays.
        InputItem inputItem =
            new InputItem(TYPE_PROPERTY, InputItem.TYPE_NUMBER, getString(R.string.motor_type),
                          getString(R.string.advanced_settings), "motor_type_");

        Intent intent = new Intent(mActivity, SingleSelectionActivity.class);
        intent.putExtra("inputItem", inputItem);
        intent.putExtra("minChoice", 1);
        intent.putExtra("maxChoice", 2);

        mActivity.startActivity(intent);
      }
    });

    mListItems.add(mTypeItem);

    mRunTimeItem = new ListItem(ListItem.DESCRIPTION_ITEM);

    mRunTimeItem.setMainText("- - -");
    mRunTimeItem.setDescription(getString(R.string.motor_run_time));

    mRunTimeItem.setOnListClickListener(new OnListClickListener() {
      @Override
      public void onClick(ListItem item) {
        // This InputItem is built without a selection prefix, because the run time is typed in as
        // a number.
        InputItem inputItem =
            new InputItem(RUN_TIME_PROPERTY, InputItem.TYPE_NUMBER, getString(R.string.motor_run_time),
                          getString(R.string.enter_number));

        Intent intent = new Intent(mActivity, SingleValueActivity.class);
        intent.putExtra("inputItem", inputItem);

        mActivity.startActivity(intent);
      }
    });

    mListItems.add(mRunTimeItem);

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

      switch (property) {
      case TYPE_PROPERTY:
        // any type other than 1 is shown as type 2
        if (value != 1) {
          value = 2;
        }

        // For example, a reported 1 resolves "motor_type_1", while 0 or 3 are turned into 2 above
        // and resolve "motor_type_2".
        String idString = "motor_type_" + value;
        int id = getResources().getIdentifier(idString, "string", getPackageName());
        String typeValue = getString(id);

        typeValue = "" + typeValue;
        mTypeItem.setMainText(typeValue);
        break;
      case RUN_TIME_PROPERTY:
        // The value is not range-checked; for example, 45 is shown as "45 " followed by the
        // "seconds" string.
        String runValue = "" + value + " " + getString(getResources()
                                                          .getIdentifier("seconds", "string",
                                                                         getPackageName()));
        mRunTimeItem.setMainText(runValue);
        break;
      }

      // This refresh runs for any broadcast with both extras, including keys that matched neither
      // case.
      mListAdapter.notifyDataSetChanged();
    }
  }

}
