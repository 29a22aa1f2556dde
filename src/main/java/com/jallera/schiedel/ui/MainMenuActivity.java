/*
 * Shows the main menu with four entries and, while in front, has GlobalAssistant poll a fixed set
 * of controller properties. The devices entry always opens the scan screen; the statistics, user
 * settings and advanced entries need a device from GlobalAssistant and otherwise show a toast. The
 * advanced entry goes straight to AdvancedSettingsActivity once the access flag is set, and to the
 * code entry screen before that.
 */
package com.jallera.schiedel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.devices.DevicesScanActivity;
import com.jallera.schiedel.ui.statistics.StatisticsActivity;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

public class MainMenuActivity extends AppCompatActivity {

    /**
     * Properties polled while this screen is resumed; startCommunication hands them over and
     * onPause stops polling.
     */
    private static final String[] PROPERTIES = {
            "cMotorError",
            "cSensorError",
            "cAirSliderInitialized",
            "cPowerIcon",
            "cAdvancedPassword",
            "cControllerStatus",
            "cAmbientTemp",
            "_bDoorOpen",
            "cRefillStatus",
            "cAirSliderAutoManual"
    };
    private Activity mActivity;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        globalAssistant = (GlobalAssistant) getApplicationContext();
        mActivity = this;
        mUtils = new Utils();

        setMenuListeners();

        // Toolbar buttons
        mUtils.setMenuClickListeners(this, false, true);
    }

    /**
     * Back opens HomeActivity and finishes this menu, so it is not left under the home screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        mActivity.startActivity(intent);
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();

        globalAssistant.stopGettingProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers as the active screen before polling starts.
        globalAssistant.setActiveActivity(this);

        startCommunication();
    }

    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void setMenuListeners() {
        globalAssistant = (GlobalAssistant) getApplicationContext();

        LinearLayout devicesMenuItem = findViewById(R.id.devicesMenuItem);
        devicesMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen needs no device, so this entry is never guarded.
                Intent intent = new Intent(mActivity, DevicesScanActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout statisticsMenuItem = findViewById(R.id.statisticsMenuItem);
        statisticsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each guarded entry checks getDevice at click time, so a device chosen later in
                // the scan screen takes effect on the next click.
                if (globalAssistant.getDevice() != null) {
                    Intent intent = new Intent(mActivity, StatisticsActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(mActivity, R.string.no_device_title, Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout userSettingsMenuItem = findViewById(R.id.userSettingsMenuItem);
        userSettingsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globalAssistant.getDevice() != null) {
                    Intent intent = new Intent(mActivity, UserSettingsActivity.class);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(mActivity, R.string.no_device_title, Toast.LENGTH_LONG).show();
                }
            }
        });

        LinearLayout advancedSettingsMenuItem = findViewById(R.id.advancedSettingsMenuItem);
        advancedSettingsMenuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globalAssistant.getDevice() != null) {
                    Class<?> activityClass;
                    // The flag is set by AdvancedSettingsInputActivity after a correct code; it is
                    // read again below for the launch flag.
                    if (globalAssistant.getAdvancedAccess()) activityClass = AdvancedSettingsActivity.class;
                    else activityClass = AdvancedSettingsInputActivity.class;

                    Intent intent = new Intent(mActivity, activityClass);
                    // The code screen opens with FLAG_ACTIVITY_NO_HISTORY, so once it starts the
                    // settings list it is dropped from the back stack and back does not return to
                    // it.
                    if (!globalAssistant.getAdvancedAccess())
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(mActivity, R.string.no_device_title, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
