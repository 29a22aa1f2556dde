/*
 * Checks the hold-to-confirm button used to save and load user data. Only a press held past three
 * seconds writes 1 to the matching register; a shorter hold or a cancelled press writes nothing.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonActivityTest {

    @Test
    public void holdingThreeSecondsSavesOrLoadsAndShorterOrCancelledWritesNothing() {
        Phone phone = Phone.advanced(Phone.stove(true));
        assertEquals(ButtonActivity.class, phone.tap("Save user data").getClass());
        assertEquals("Hold the button for three seconds to save the user data", phone.text(R.id.buttonTopText));

        // A two-second hold is too short, so the register stays unset.
        phone.hold(R.id.mainButton, 2000);
        assertNull(phone.stove.get("cSaveUserData"));
        View button = phone.view(R.id.mainButton);
        // A press cancelled after 500 ms, followed by 3 s of waiting, must not complete the hold
        // on its own timer.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        phone.run(500);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        phone.run(3000);
        assertNull(phone.stove.get("cSaveUserData"));
        // A 3.1 s hold crosses the threshold and sets cSaveUserData to 1.
        phone.hold(R.id.mainButton, 3100);
        assertEquals(Integer.valueOf(1), phone.stove.get("cSaveUserData"));

        // Load user data uses the same screen and rule for cLoadUserData.
        phone.host.back();
        phone.tap("Load user data");
        phone.hold(R.id.mainButton, 3100);
        assertEquals(Integer.valueOf(1), phone.stove.get("cLoadUserData"));
    }
}
