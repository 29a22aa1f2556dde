/*
 * Checks the door switch list and the picker for a single switch. Mode 1 reads as normally closed
 * and mode 2 as normally open. Choosing Off and saving writes 0 to that switch's register and
 * returns to the list.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorSwitchActivityTest {

    @Test
    public void bothModesShowAndAPickedModeIsWritten() {
        Phone phone = Phone.advanced(Phone.stove(true).set("DoorSwMode1", 1).set("DoorSwMode2", 2));
        phone.tap("Door switches");
        phone.run(300);
        assertTrue(Phone.texts(phone.row("Switch 1")).contains("Normally closed"));
        assertTrue(Phone.texts(phone.row("Switch 2")).contains("Normally open"));

        assertEquals(SingleDoorSwitchActivity.class, phone.tap("Switch 2").getClass());
        phone.run(300);
        assertTrue(phone.checked("Normally open"));
        // Picking Off unchecks the previous choice, so only one mode is checked at a time.
        phone.toggle("Off");
        assertFalse(phone.checked("Normally open"));

        // Saving writes the chosen mode for switch 2 only and returns to the list.
        assertEquals(DoorSwitchActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals(Integer.valueOf(0), phone.stove.get("DoorSwMode2"));
    }
}
