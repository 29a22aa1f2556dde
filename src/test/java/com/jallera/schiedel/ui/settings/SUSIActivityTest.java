/*
 * Checks the SUSI screen: its reading as a signed value in tenths with a comma, its three LED
 * circles driven by cSusiStatuses, its updates as the stove changes, and its return to the user
 * settings list when cSusi drops to 0.
 */
package com.jallera.schiedel.ui.settings;

import static com.jallera.schiedel.Phone.drawableOf;
import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.UserSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SUSIActivityTest {

    /**
     * Joins the operator and the two value texts so the whole signed number can be compared as one
     * string.
     */
    private static String value(Phone phone) {
        return phone.text(R.id.susiOperatorTV) + phone.text(R.id.susiLeftValueTV) + phone.text(R.id.susiRightValueTV);
    }

    @Test
    public void showsSignedValueAndLedsAndClosesWhenSusiTurnsOff() {
        Phone phone = Phone.home(Phone.stove(true).set("cSusi", 1).set("cSusiValue", -125).set("cSusiStatuses", 6));
        phone.open(R.id.userSettingsMenuItem);
        phone.run(300);
        assertEquals(SUSIActivity.class, phone.tap("SUSI").getClass());
        phone.run(300);

        // -125 shows as -12,5; later -3 shows as -0,3 with its leading zero, and 237 as +23,7 with
        // an explicit plus.
        assertEquals("-12,5", value(phone));
        // cSusiStatuses 6 gives green, white and green circles; 10 later turns the first one red.
        assertEquals(R.drawable.green_circle, drawableOf(phone.view(R.id.susiValue1RL).getBackground()));
        assertEquals(R.drawable.white_circle, drawableOf(phone.view(R.id.susiValue2RL).getBackground()));
        assertEquals(R.drawable.green_circle, drawableOf(phone.view(R.id.susiValue3RL).getBackground()));

        phone.stove.set("cSusiValue", -3).set("cSusiStatuses", 10);
        phone.run(300);
        assertEquals("-0,3", value(phone));
        assertEquals(R.drawable.red_circle, drawableOf(phone.view(R.id.susiValue1RL).getBackground()));

        phone.stove.set("cSusiValue", 237);
        phone.run(300);
        assertEquals("+23,7", value(phone));

        phone.stove.set("cSusi", 0);
        // Setting cSusi to 0 on its own is enough to close the screen within 300 simulated ms.
        assertEquals(UserSettingsActivity.class, phone.run(300).getClass());
    }
}
