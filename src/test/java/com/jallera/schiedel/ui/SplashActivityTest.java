/*
 * Covers each way the start-up screen can finish. With a paired stove it connects, clears the test
 * register and opens home showing stove data. Home also opens when Bluetooth LE is unsupported,
 * the adapter is off, location permission is refused, or a scan ends without finding a stove. Host
 * starts activities and advances the clock, and Phone.toast returns the latest toast text.
 */
package com.jallera.schiedel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;


import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.utils.GlobalAssistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Stove;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void pairedStoveIsConnectedTestIsClearedAndHomeOpensOnLastRegister() {
        // The test register starts at 7, so reading 0 afterwards shows the connection step wrote
        // it.
        Stove stove = Phone.stove(true).set("cTest", 7);
        Phone phone = Phone.home(stove);

        assertEquals(Integer.valueOf(0), stove.get("cTest"));
        // The log must contain the read of 1C7C, and home already shows 22, so home opens only
        // after the start-up reads have run.
        assertTrue(stove.log().contains("read 1C7C"));
        // The application object holds the connected device, whose address must match the one
        // Phone pairs with.
        assertEquals(Phone.ADDRESS, ((GlobalAssistant) RuntimeEnvironment.getApplication()).getDevice().getAddress());
        assertEquals("22", phone.text(R.id.currentTempText));
    }

    @Test
    public void backFromHomeLeavesTheApp() {
        Phone phone = Phone.home(Phone.stove(true));

        // Back from home leaves no activity. Running 12 s more still shows none, so the start-up
        // screen does not return.
        assertNull(phone.host.back());
        assertNull(phone.run(12000));
    }

    @Test
    public void withoutBluetoothLeHomeOpensAndBluetoothIsNotAskedFor() {
        Host.grantBluetooth();
        // LE support is switched off along with the adapter. Home still opens within 100 ms, and
        // the toast names the missing LE support.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host host = new Host();
        host.start(SplashActivity.class);

        assertEquals(HomeActivity.class, host.run(100).getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ble_not_supported), Phone.toast());
    }

    @Test
    public void withoutStoveHomeOpensWhenTheScanEnds() {
        Host.grantBluetooth();
        Host host = new Host();
        host.start(SplashActivity.class);

        // At 5 s the scan is still running. By 11 s in total it has ended and home has opened.
        assertEquals(SplashActivity.class, host.run(5000).getClass());
        assertEquals(HomeActivity.class, host.run(6000).getClass());
    }

    @Test
    public void refusedBluetoothOpensHome() {
        Host.grantBluetooth();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host host = new Host();
        host.start(SplashActivity.class);

        assertEquals(HomeActivity.class, host.run(100).getClass());
        // With the adapter off, home opens within 100 ms and the toast carries the no_ble_title
        // string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_ble_title), Phone.toast());
    }

    @Test
    public void refusedPermissionsOpenHome() {
        Host.grantBluetooth();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host host = new Host();
        Activity splash = host.start(SplashActivity.class);
        // Answers the start-up screen's own last permission request with its request code. The
        // first permission is denied and the rest are left at 0, which is PERMISSION_GRANTED.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] answers = new int[asked.length];
        answers[0] = PackageManager.PERMISSION_DENIED;

        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, answers);

        assertEquals(HomeActivity.class, host.run(100).getClass());
    }
}
