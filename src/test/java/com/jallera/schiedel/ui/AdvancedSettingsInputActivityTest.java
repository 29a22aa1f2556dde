/*
 * Checks the password screen in front of advanced settings, using a simulated stove whose advanced
 * password register holds 1234. A wrong code keeps the input screen open and resets the four
 * digits to 0000. The stove's code opens advanced settings, and later visits from the main menu
 * skip the password.
 */
package com.jallera.schiedel.ui;

import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsInputActivityTest {

    @Test
    public void wrongPasswordClearsAndTheStovesOpensAndIsRemembered() {
        Phone phone = Phone.home(Phone.stove(true).set("cAdvancedPassword", 1234));
        assertEquals(AdvancedSettingsInputActivity.class, phone.open(R.id.advancedSettingsMenuItem).getClass());
        // Gives the input screen time to load before digits are typed.
        phone.run(300);

        phone.type("1111");
        assertEquals(AdvancedSettingsInputActivity.class, phone.click(R.id.actionText).getClass());
        // A rejected code leaves the screen in place and clears the field back to four zeros.
        assertEquals("0000", phone.digits());

        phone.type("1234");
        assertEquals(AdvancedSettingsActivity.class, phone.click(R.id.actionText).getClass());
        // Back leads to the main menu. Choosing the item again goes straight to advanced settings,
        // so the accepted password is kept and not asked for again.
        assertEquals(MainMenuActivity.class, phone.host.back().getClass());
        assertEquals(AdvancedSettingsActivity.class, phone.click(R.id.advancedSettingsMenuItem).getClass());
    }

    @Test
    public void onlyTheStovesPasswordOpensNotTheBuiltInOne() {
        Phone phone = Phone.home(Phone.stove(true).set("cAdvancedPassword", 1234));
        phone.open(R.id.advancedSettingsMenuItem);
        phone.run(300);

        // 6891 differs from the stove's 1234, so the screen stays and the digits reset, just as
        // for any other wrong code.
        phone.type("6891");
        assertEquals(AdvancedSettingsInputActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals("0000", phone.digits());
    }
}
