/*
 * Shows the service menu as one vertical list whose rows are built once in onCreate, each with a
 * description line and a click action. Most rows start a sub-screen; the fireplace row opens
 * SingleValueActivity and the save and load rows open ButtonActivity, each passing an InputItem
 * that names the controller property to work on. Rows are appended after the adapter is made, so
 * row order is the call order in setListItems and the adapter is notified once at the end.
 */
package com.jallera.schiedel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.models.InputItem;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.ui.advanced.ButtonActivity;
import com.jallera.schiedel.ui.advanced.DoorSwitchActivity;
import com.jallera.schiedel.ui.advanced.MotorsActivity;
import com.jallera.schiedel.ui.advanced.OverviewActivity;
import com.jallera.schiedel.ui.advanced.ParametersPasswordActivity;
import com.jallera.schiedel.ui.advanced.RelaysActivity;
import com.jallera.schiedel.ui.advanced.SingleValueActivity;
import com.jallera.schiedel.ui.advanced.SystemActivity;
import com.jallera.schiedel.ui.advanced.TestActivity;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSettingsActivity extends AppCompatActivity {

    /**
     * Backing list handed to ListAdapter; it is filled only in setListItems, after the adapter
     * already exists.
     */
    private List<ListItem> mListItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private Activity mActivity;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // The application object must be a GlobalAssistant, or this cast throws
        // ClassCastException.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        setTexts();
        setListItems();

        // Toolbar buttons
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen with the shared GlobalAssistant on every resume, including a
        // return from one of the sub-screens.
        globalAssistant.setActiveActivity(this);
    }

    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.advanced_settings);
        subtitleText.setText(R.string.service_menu);
        // The subtitle layout is made visible so the service menu subtitle shows under the title.
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems() {
        // The row shows fireplace_description, while the InputItem keeps its own
        // fireplace_selection description for the next screen.
        final InputItem inputItem = new InputItem("cFireplaceSelection", InputItem.TYPE_NUMBER, getString(R.string.fireplace), getString(R.string.fireplace_selection));
        setFireplaceListItem(inputItem, getString(R.string.fireplace_description));

        // Only the parameters row passes true, so its password screen opens with
        // FLAG_ACTIVITY_NO_HISTORY and is not kept on the back stack once the user leaves it.
        setSimpleListItem(getString(R.string.parameters), getString(R.string.parameters_description), ParametersPasswordActivity.class, true);
        setSimpleListItem(getString(R.string.doorswitch_menu), getString(R.string.doorswitch_description), DoorSwitchActivity.class);
        setSimpleListItem(getString(R.string.motor_menu), getString(R.string.motor_description), MotorsActivity.class);
        setSimpleListItem(getString(R.string.relay_menu), getString(R.string.relay_description), RelaysActivity.class);
        setSimpleListItem(getString(R.string.overview), getString(R.string.overview_description), OverviewActivity.class);
        setSimpleListItem(getString(R.string.test), getString(R.string.test_description), TestActivity.class);

        // The five-argument constructor also sets a selection prefix, here save_user_data, which
        // travels with the item to ButtonActivity; the load row works the same way.
        final InputItem saveData = new InputItem("cSaveUserData", InputItem.TYPE_NUMBER, getString(R.string.save_user_data), getString(R.string.save_user_data_description), "save_user_data");
        setButtonListItem(saveData);
        final InputItem loadData = new InputItem("cLoadUserData", InputItem.TYPE_NUMBER, getString(R.string.load_user_data), getString(R.string.load_user_data_description), "load_user_data");
        setButtonListItem(loadData);

        setSimpleListItem(getString(R.string.system), getString(R.string.system_description), SystemActivity.class);

        // Tells the adapter its list changed once all rows have been appended.
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a row that opens activityClass on click; the class and flag are captured by the
     * listener, and isParameter adds FLAG_ACTIVITY_NO_HISTORY to that launch only.
     */
    private void setSimpleListItem(final String text, final String description, final Class<?> activityClass, final boolean isParameter) {
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText(text);
        listItem.setDescription(description);
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, activityClass);
                if (isParameter)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(listItem);
    }

    /**
     * Overload for rows whose target screen stays on the back stack.
     */
    private void setSimpleListItem(final String text, final String description, final Class<?> activityClass) {
        setSimpleListItem(text, description, activityClass, false);
    }

    /**
     * Like setButtonListItem, but with a caller-given description and SingleValueActivity as
     * target.
     */
    private void setFireplaceListItem(final InputItem inputItem, final String description) {
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText(inputItem.getTitle());
        listItem.setDescription(description);
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, SingleValueActivity.class);
                // InputItem is Parcelable, so it goes as the inputItem extra; mValue is not
                // parcelled and arrives as 0.
                intent.putExtra("inputItem", inputItem);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(listItem);
    }

    /**
     * Row text comes from the InputItem itself, and a click passes the item to ButtonActivity as
     * the inputItem extra.
     */
    private void setButtonListItem(final InputItem inputItem) {
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText(inputItem.getTitle());
        listItem.setDescription(inputItem.getDescription());
        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                Intent intent = new Intent(mActivity, ButtonActivity.class);
                intent.putExtra("inputItem", inputItem);
                mActivity.startActivity(intent);
            }
        });
        mListItems.add(listItem);
    }
}
