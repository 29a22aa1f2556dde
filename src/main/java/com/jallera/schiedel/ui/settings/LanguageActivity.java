/*
 * Lets the user pick one of ten languages, writes the picked index to the cLanguage property,
 * switches the app locale and restarts at HomeActivity in a fresh task. While the activity is
 * resumed, it listens for data broadcasts and asks GlobalAssistant to fetch cLanguage, whose value
 * seeds the index to write. Tapping a row stops that fetching, stores the row's index and locale
 * code, and shows the save text labelled in the picked language. saveValue then writes the index
 * and calls setLocale.
 */
package com.jallera.schiedel.ui.settings;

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
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends AppCompatActivity {

    private static final String MAIN_PROPERTY = "cLanguage";
    private static final String[] PROPERTIES = { MAIN_PROPERTY };

    private Activity mActivity;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private List<ListItem> mListItems = new ArrayList<>();

    private BLEProperty mLanguageProperty;

    private TextView mSaveButton;

    private IntentFilter mGattIntentFilter;

    /**
     * Index written to the device on save; it is seeded from the device until a row is picked, and
     * the default 0 is the English row's index.
     */
    private int mLanguageValue = 0;
    /**
     * Locale code handed to setLocale on save; each row's click replaces it.
     */
    private String mLanguageAbbr = "en";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();
        mActivity = this;
        mLanguageProperty = new BLEProperties().getProperty(MAIN_PROPERTY);
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getApplicationContext());
        mRecyclerView = findViewById(R.id.recyclerView);
        mListAdapter = new ListAdapter(this.getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        mSaveButton = findViewById(R.id.actionText);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValue();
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
        // Mirrors onResume: fetching stops and the receiver is unregistered.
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
     * Hides the save text, so dataReceived accepts device values again, then writes the index and
     * restarts through setLocale.
     */
    private void saveValue() {
        mSaveButton.setVisibility(View.GONE);
        globalAssistant.writeData(mLanguageProperty, mLanguageValue);
        setLocale(mLanguageAbbr);
    }




    private void setTexts() {
        TextView titleText = findViewById(R.id.titleText);
        TextView subtitleText = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);
        titleText.setText(R.string.language);
        subtitleText.setText(R.string.user_settings);
        subtitleLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Each row pairs a display name, a locale code for setLocale and the index written to
     * cLanguage; for example tapping Polski writes 6 and switches to pl.
     */
    private void setListItems() {
        addLanguageSelector("English", "", 0);
        addLanguageSelector("Deutsch", "de", 1);
        addLanguageSelector("Nederlands", "nl", 2);
        addLanguageSelector("Français", "fr", 3);
        addLanguageSelector("Italiano", "it", 4);
        addLanguageSelector("Español", "es", 5);
        addLanguageSelector("Polski", "pl", 6);
        addLanguageSelector("Český", "cs", 7);
        addLanguageSelector("Svenska", "sv", 8);
        addLanguageSelector("Slovenščina", "sl", 9);
        mListAdapter.notifyDataSetChanged();
    }


    private void addLanguageSelector(String language, final String abbreviation, final int value) {
        ListItem item = new ListItem(ListItem.SIMPLE_ITEM);
        item.setMainText(language);
        item.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem item) {
                mLanguageValue = value;
                mLanguageAbbr = abbreviation;
                // Stops fetching so later device reads do not arrive while a pick waits for save;
                // onResume starts fetching again.
                globalAssistant.stopGettingProperties();
                // The label is looked up in the picked language through Utils, so the save text
                // already reads in that language.
                mSaveButton.setText(mUtils.getStringByLocal(mActivity, R.string.save, abbreviation));
                mSaveButton.setVisibility(View.VISIBLE);
            }
        });
        mListItems.add(item);
    }


    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }


    private void dataReceived(Intent intent) {
        if (intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String key = intent.getStringExtra("propertyKey");
            switch (key) {
                case MAIN_PROPERTY:
                    // Only the index changes here, and not once a row is picked and waits for
                    // save, so the index written stays the picked language's.
                    if (mSaveButton.getVisibility() != View.VISIBLE) {
                        // A missing int falls back to 0, the English index.
                        mLanguageValue = intent.getIntExtra("value", 0);
                    }
                    break;
            }
        }
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };



    /**
     * Applies the locale through Utils, then starts HomeActivity with CLEAR_TASK and NEW_TASK,
     * which clears the current task, this activity included, so the back stack starts over from
     * HomeActivity.
     */
    public void setLocale(String lang) {
        mUtils.setLocale(this, lang);
        Intent refresh = new Intent(this, HomeActivity.class);
        refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(refresh);
    }


}
