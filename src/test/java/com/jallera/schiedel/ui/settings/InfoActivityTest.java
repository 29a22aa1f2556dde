/*
 * Checks the Info screen's version rows against register values whose bit fields each appear in
 * one part of the text, and that a change on the stove reaches the open screen.
 */
package com.jallera.schiedel.ui.settings;

import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsAppControllerAndBluetoothVersions() {
        // Per the assertions, the low byte of cControllerVersion2 (2) and the high then low byte
        // of cControllerVersion (1, 5) make "2.1.5". Bits 8 to 13 of cControllerVersion2 give the
        // 3, bit 14 gives "Beta", and cBluetoothVersion2 1 with cBluetoothVersion 7 gives "1.0.7".
        Phone phone = Phone.home(Phone.stove(true)
                .set("cControllerVersion", (1 << 8) | 5).set("cControllerVersion2", (1 << 14) | (3 << 8) | 2)
                .set("cBluetoothVersion", 7).set("cBluetoothVersion2", 1));
        phone.open(R.id.userSettingsMenuItem, "Info");
        phone.run(500);

        assertTrue(Phone.texts(phone.row("Application version")).contains("1.0, build 1"));
        assertTrue(Phone.texts(phone.row("Controller version")).contains("2.1.5 Beta 3"));
        assertTrue(Phone.texts(phone.row("Bluetooth version")).contains("1.0.7"));

        // Setting bit 15 as well, with 4 in bits 8 to 13, turns the tag into "Alpha 4".
        phone.stove.set("cControllerVersion2", (1 << 15) | (1 << 14) | (4 << 8) | 2);
        phone.run(500);
        assertTrue(Phone.texts(phone.row("Controller version")).contains("2.1.5 Alpha 4"));
    }
}
