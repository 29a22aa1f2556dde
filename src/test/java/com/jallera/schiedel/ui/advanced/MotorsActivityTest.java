/*
 * Checks the motors screen. It shows type and run time from the stove, offers a type picker with
 * exactly two choices, and provides a four-digit editor for the run time; each change is written
 * back to the stove.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotorsActivityTest {

    @Test
    public void typeIsChosenFromOneAndTwoAndRunTimeIsEdited() {
        Phone phone = Phone.advanced(Phone.stove(true).set("MotorType", 1).set("MotorRunTime", 30));
        phone.tap("Motors");
        phone.run(300);
        assertTrue(Phone.texts(phone.row("Type")).contains("Type 1"));
        assertTrue(Phone.texts(phone.row("Motor run time")).contains("30 s"));

        assertEquals(SingleSelectionActivity.class, phone.tap("Type").getClass());
        phone.run(300);
        // The picker lists only Type 1 and Type 2, with the stove's current type already checked.
        assertEquals(2, ((RecyclerView) phone.view(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(phone.checked("Type 1"));
        phone.toggle("Type 2");
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(2), phone.stove.get("MotorType"));

        phone.host.back();
        phone.run(300);
        // After a refresh, the list shows the type that was just written.
        assertTrue(Phone.texts(phone.row("Type")).contains("Type 2"));
        phone.tap("Motor run time");
        phone.run(300);
        // "<" drops the last digit, so 0030 becomes 0003. Then 5 shifts in to give 0035, which is
        // saved as 35.
        phone.type("<5");
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(35), phone.stove.get("MotorRunTime"));
    }
}
