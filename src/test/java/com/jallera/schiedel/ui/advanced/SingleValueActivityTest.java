/*
 * Checks the four-digit value editor used for the fireplace and Bluetooth PIN entries. It starts
 * from the stove's value, shifts typed digits in from the right, deletes with "<", and saves the
 * resulting number to the stove.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleValueActivityTest {

    @Test
    public void fireplaceShowsTheStoveDigitsShiftsAndSaves() {
        Phone phone = Phone.advanced(Phone.stove(true).set("cFireplaceSelection", 12));
        assertEquals(SingleValueActivity.class, phone.tap("Fireplace").getClass());
        phone.run(300);
        assertEquals("0012", phone.digits());

        // Each digit moves the others left and enters on the right, while "<" moves them right and
        // drops the last digit. A fifth digit on a full 1245 is ignored rather than pushing out
        // the leading 1.
        phone.type("3");
        assertEquals("0123", phone.digits());
        phone.type("<");
        assertEquals("0012", phone.digits());
        phone.type("45");
        assertEquals("1245", phone.digits());
        phone.type("6");
        assertEquals("1245", phone.digits());

        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(1245), phone.stove.get("cFireplaceSelection"));
    }

    @Test
    public void systemEditsTheBluetoothPin() {
        Phone phone = Phone.advanced(Phone.stove(true));
        phone.tap("System");
        assertEquals(SingleValueActivity.class, phone.tap("Bluetooth PIN").getClass());
        phone.run(300);
        // 4321 is the simulated stove's default PIN. Four deletes empty the field before 9876 is
        // typed in.
        assertEquals("4321", phone.digits());

        phone.type("<<<<9876");
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(9876), phone.stove.get("cBluetoothPin"));
    }
}
