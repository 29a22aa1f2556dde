/*
 * Drives the device scan screen under Robolectric and checks what connecting, disconnecting and
 * pairing leave in the application object. The devices helper grants Bluetooth, puts a stray
 * "Laird BL652" device and the stove under test in scan range, and opens HomeActivity. It then
 * goes through the menu to DevicesScanActivity and fails at once if another screen comes up. Each
 * test taps the stove's row and runs simulated time so the stove's delayed answers arrive, then
 * reads GlobalAssistant.getDevice(), the row's label or the stove's log.
 */
package com.jallera.schiedel.ui.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.utils.GlobalAssistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.Stove;

@RunWith(RobolectricTestRunner.class)
public class DevicesScanActivityTest {

    /**
     * Permissions and both scan results are set before the first screen starts; the stray device
     * gives the paired test something that must stay out of the list.
     */
    private static Phone devices(Stove stove) {
        Host.grantBluetooth();
        new Stove("00:11:22:33:44:55", "Laird BL652", false).inRange();
        stove.inRange();
        Phone phone = new Phone(stove);
        phone.host.start(HomeActivity.class);
        phone.click(R.id.menuButton);
        assertEquals(DevicesScanActivity.class, phone.click(R.id.devicesMenuItem).getClass());
        return phone;
    }

    private static GlobalAssistant app() {
        return (GlobalAssistant) RuntimeEnvironment.getApplication();
    }

    @Test
    public void pairedStoveIsListedConnectedOnTapAndDisconnectedOnTapAgain() {
        Phone phone = devices(Phone.stove(true));
        assertFalse(phone.texts().toString(), phone.texts().contains("Laird BL652"));
        assertTrue(Phone.texts(phone.row("Stove")).contains("Connect"));

        phone.tap("Stove");
        // Three simulated seconds leave ample room for the stove's connection answer, which it
        // posts after ANSWER_DELAY.
        phone.run(3000);
        assertEquals(Phone.ADDRESS, app().getDevice().getAddress());
        assertTrue(Phone.texts(phone.row("Stove")).contains("Disconnect"));

        phone.tap("Stove");
        phone.run(3000);
        assertNull(app().getDevice());
        assertTrue(Phone.texts(phone.row("Stove")).contains("Connect"));
    }

    @Test
    public void unpairedStovePairsWithItsPinOnTheFirstTryAndHomeShowsIt() {
        Phone phone = devices(Phone.stove(false));

        // An unpaired stove sends the tap to PinActivity; 4321 is accepted here, while 1111 in the
        // next test is refused.
        assertEquals(PinActivity.class, phone.tap("Stove").getClass());
        phone.type("4321");
        assertEquals(DevicesScanActivity.class, phone.click(R.id.actionText).getClass());
        phone.run(1000);
        assertEquals(Phone.ADDRESS, app().getDevice().getAddress());

        assertEquals(HomeActivity.class, phone.click(R.id.homeButton).getClass());
        phone.run(1000);
        assertEquals("22", phone.text(R.id.currentTempText));
    }

    @Test
    public void wrongPinIsRefused() {
        Phone phone = devices(Phone.stove(false));

        phone.tap("Stove");
        phone.type("1111");
        phone.click(R.id.actionText);
        phone.run(1000);
        assertNull(app().getDevice());
        // The stove logs "refused" and reports a disconnect when the typed PIN differs from its
        // cBluetoothPin written as four digits, so no device is left connected.
        assertTrue(phone.stove.log().contains("refused"));
    }
}
