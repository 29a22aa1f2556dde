/*
 * Checks the Scheme screen and its sensor choice against cSchemeData, which packs a three-bit
 * sensor number for each position. The first test shows each position's temperature from its
 * sensor's register, dashes for a sensor flagged in cSensorError, and the vent animation following
 * _RelayStatus. The other tests change the bottom position's sensor and check exactly what is
 * saved.
 */
package com.jallera.schiedel.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

    // top PT1 (001), bottom PT3 (011), stove PT2 (010)
    private static final int SCHEME = 1 | (3 << 3) | (2 << 6);

    @Test
    public void positionsShowTheirSensorAndTheVentSpinsWithTheRelay() {
        // cSensorError 1 << 1 (2) makes the stove position, read by PT2, show "- - -", so PT2's
        // 180 never appears; PT1's 235 and PT3's 412 show as 23,5° and 41,2°.
        Phone phone = Phone.home(Phone.stove(true).set("cSchemeData", SCHEME).set("cSensorError", 1 << 1)
                .set("_vPtTempDec1", 235).set("_vPtTempDec2", 180).set("_vPtTempDec3", 412).set("_RelayStatus", 1));
        phone.open(R.id.userSettingsMenuItem, "Scheme");
        phone.run(1000);

        assertEquals("23,5°", phone.text(R.id.topContainerTempTextView));
        assertEquals("41,2°", phone.text(R.id.bottomContainerTempTextView));
        assertEquals("- - -", phone.text(R.id.stoveTempTextView));
        // A running animation on the vent image stands for the spinning vent while _RelayStatus is
        // 1.
        assertNotNull(phone.view(R.id.ventImageView).getAnimation());

        phone.stove.set("_RelayStatus", 0);
        phone.run(500);
        assertNull(phone.view(R.id.ventImageView).getAnimation());
    }

    /**
     * The sensor choice of the bottom position, on a stove with SCHEME.
     */
    private static Phone bottomSensor() {
        Phone phone = Phone.home(Phone.stove(true).set("cSchemeData", SCHEME));
        phone.open(R.id.userSettingsMenuItem, "Scheme");
        phone.run(300);
        phone.click(R.id.bottomContainerTempTextView);
        phone.run(300);
        return phone;
    }

    @Test
    public void choosingASensorWritesOnlyThatPosition() {
        Phone phone = bottomSensor();
        assertEquals(SchemeSelectionSensorActivity.class, phone.screen().getClass());
        assertTrue(phone.checked("PT3 sensor"));

        phone.toggle("PT2 sensor");
        // Checking PT2 unchecks PT3, so a position holds one sensor at a time.
        assertFalse(phone.checked("PT3 sensor"));
        phone.click(R.id.actionText);

        // Only bits 3 to 5 change, from 3 to 2: 1 + 16 + 128 = 145, with top and stove left as
        // they were.
        assertEquals(Integer.valueOf(1 | (2 << 3) | (2 << 6)), phone.stove.get("cSchemeData"));
        assertEquals(SchemeActivity.class, phone.screen().getClass());
    }

    @Test
    public void aSchemeReadAfterTheScreenComesBackIsSavedAsTheStoveHasIt() {
        Phone phone = bottomSensor();
        phone.toggle("PT2 sensor");

        // The unsaved PT2 choice is lost when the screen stops and restarts: the scheme is read
        // again and PT3 is checked once more, so saving writes back 153 unchanged.
        phone.host.screenOffAndOn();
        phone.run(300);
        assertTrue(phone.checked("PT3 sensor"));
        phone.click(R.id.actionText);

        assertEquals(Integer.valueOf(SCHEME), phone.stove.get("cSchemeData"));
    }
}
