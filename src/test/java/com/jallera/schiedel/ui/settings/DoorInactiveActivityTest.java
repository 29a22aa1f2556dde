/*
 * Checks that the door-inactive row shows "- - -" and that saving writes nothing until the stove's
 * Edo register is known; once it is known, saving writes 1 to cSetDoorInactive, shows a toast and
 * starts a countdown.
 */
package com.jallera.schiedel.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorInactiveActivityTest {

    private static final String ROW = "Deactivate the door switch (seconds)";

    @Test
    public void savesOnlyOnceEdoIsKnownThenCountsDown() {
        Phone phone = Phone.home(Phone.stove(true));
        phone.open(R.id.userSettingsMenuItem, "Door inactive", ROW);
        phone.click(R.id.actionText);
        assertNull(phone.stove.get("cSetDoorInactive"));
        assertTrue(Phone.texts(phone.row(ROW)).contains("- - -"));

        // Edo 2 appears as 120 in a row counted in seconds, that is 2 × 60.
        phone.stove.set("Edo", 2);
        phone.run(1500);
        assertTrue(Phone.texts(phone.row(ROW)).contains("120"));

        phone.tap(ROW);
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(1), phone.stove.get("cSetDoorInactive"));
        assertEquals("Door switch deactivated", Phone.toast());
        phone.run(3000);
        // The row's second text is the remaining count; 3 simulated seconds after 120 it should be
        // 117, and 116 to 118 allows for where the tick falls.
        int left = Integer.parseInt(Phone.texts(phone.row(ROW)).get(1));
        assertTrue(left + " left", left >= 116 && left <= 118);
    }
}
