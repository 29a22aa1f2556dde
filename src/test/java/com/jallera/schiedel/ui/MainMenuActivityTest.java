/*
 * Checks the main menu and the bar's home, menu and back buttons, both with and without a
 * connected stove. Without a device only the devices item opens a screen; the other items stay on
 * the menu and toast that no stove is connected. With a device every item opens its screen, and
 * the back button appears only on screens opened from the menu.
 */
package com.jallera.schiedel.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.devices.DevicesScanActivity;
import com.jallera.schiedel.ui.statistics.StatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void withoutDeviceOnlyDevicesOpens() {
        Host.grantBluetooth();
        Phone phone = new Phone(Phone.stove(true));
        phone.host.start(HomeActivity.class);

        assertEquals(HomeActivity.class, phone.click(R.id.homeButton).getClass());
        // Pressing menu while already on the menu keeps the menu as the current screen.
        assertEquals(MainMenuActivity.class, phone.click(R.id.menuButton).getClass());
        assertEquals(MainMenuActivity.class, phone.click(R.id.menuButton).getClass());
        // Statistics, user settings and advanced settings each need a stove, so each must toast
        // and stay on the menu.
        for (int item : new int[]{R.id.statisticsMenuItem, R.id.userSettingsMenuItem, R.id.advancedSettingsMenuItem}) {
            assertEquals(MainMenuActivity.class, phone.click(item).getClass());
            assertEquals("No stove connected", Phone.toast());
        }
        assertEquals(DevicesScanActivity.class, phone.click(R.id.devicesMenuItem).getClass());
    }

    @Test
    public void withDeviceEveryItemOpensAndTheBarNavigates() {
        Phone phone = Phone.home(Phone.stove(true));
        // The back button is hidden on home and on the menu itself.
        assertEquals(View.GONE, phone.view(R.id.backButton).getVisibility());

        phone.click(R.id.menuButton);
        assertEquals(View.GONE, phone.view(R.id.backButton).getVisibility());
        assertEquals(StatisticsActivity.class, phone.click(R.id.statisticsMenuItem).getClass());
        assertEquals(View.VISIBLE, phone.view(R.id.backButton).getVisibility());
        assertEquals(MainMenuActivity.class, phone.click(R.id.backButton).getClass());
        assertEquals(UserSettingsActivity.class, phone.click(R.id.userSettingsMenuItem).getClass());
        assertEquals(HomeActivity.class, phone.click(R.id.homeButton).getClass());
        phone.click(R.id.menuButton);
        // Advanced settings first lands on its password screen.
        assertEquals(AdvancedSettingsInputActivity.class, phone.click(R.id.advancedSettingsMenuItem).getClass());
        assertEquals(MainMenuActivity.class, phone.click(R.id.menuButton).getClass());
        // Back from the menu reaches home, so the menu sits directly above home.
        assertEquals(HomeActivity.class, phone.host.back().getClass());
    }
}
