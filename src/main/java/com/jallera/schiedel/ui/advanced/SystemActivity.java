/*
 * Shows the advanced "system" settings screen as a two-row list, one row per numeric setting,
 * where each row is built from an InputItem and tapping it opens SingleValueActivity with that
 * InputItem in the "inputItem" extra. onCreate wires the RecyclerView to mListItems first, then
 * fills the list and notifies the adapter once. onResume registers this screen as the active
 * activity on the application object each time it comes to the front.
 */
package com.jallera.schiedel.ui.advanced;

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
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SystemActivity extends AppCompatActivity
{
    private GlobalAssistant globalAssistant;

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    /**
     * The same list object is given to the adapter in onCreate; rows added to it later reach the
     * screen only through notifyDataSetChanged.
     */
    private List<ListItem> mListItems = new ArrayList<>();

    private Utils mUtils;
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // The cast needs the manifest's application class to be GlobalAssistant; any other class
        // makes it throw ClassCastException here.
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // Runs after the adapter is attached, because setListItems ends by notifying that adapter.
        setTexts();
        setListItems();

        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        globalAssistant.setActiveActivity(this);
    }

    private void setTexts()
    {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        titleText.setText(R.string.system);
        subtitleText.setText(R.string.advanced_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }

    private void setListItems()
    {
        // Advanced password
        InputItem inputItem = new InputItem("cAdvancedPassword",
                                            InputItem.TYPE_NUMBER, getString(R.string.advanced_password),
                                            getString(R.string.advanced_password_description));
        setListItem(inputItem);

        // Bluetooth pin
        inputItem = new InputItem("cBluetoothPin",
                                  InputItem.TYPE_NUMBER, getString(R.string.bluetooth_pin),
                                  getString(R.string.bluetooth_pin_description));
        setListItem(inputItem);

        // One notify after both rows are added, so the list redraws once.
        mListAdapter.notifyDataSetChanged();
    }

    private void setListItem(final InputItem inputItem)
    {
        // A description row shows the title as main text and the description below it.
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText(inputItem.getTitle());

        String description = inputItem.getDescription();
        listItem.setDescription(description);

        // On click listener
        OnListClickListener onListClickListener = new OnListClickListener()
        {
            @Override
            public void onClick(ListItem listItem)
            {
                // The Intent carries the InputItem itself, so InputItem must match a putExtra
                // overload (Serializable or Parcelable) for this call to compile.
                Intent intent = new Intent(mActivity, SingleValueActivity.class);
                intent.putExtra("inputItem", inputItem);
                mActivity.startActivity(intent);
            }
        };
        listItem.setOnListClickListener(onListClickListener);

        // Add to the list
        mListItems.add(listItem);
    }
}
