/*
 * Checks the auto/manual switch and air slider rows. The screen first shows the stove's state:
 * switch on and slider at 55. Saving writes the mode every time, but writes the slider into
 * cAirSlider only when the switch is on.
 */
package com.jallera.schiedel.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationAutoManualActivityTest {

    @Test
    public void showsTheStoveAndSavesTheModeAndTheSliderOnlyWhenSwitchedOn() {
        Phone phone = Phone.home(Phone.stove(true).set("cAirSliderAutoManual", 1));
        phone.open(R.id.userSettingsMenuItem, "Operation auto/manual");
        phone.run(500);
        SeekBar slider = phone.view(R.id.recyclerView).findViewById(R.id.seekBar);
        assertTrue(phone.checked("Operation auto/manual"));
        assertEquals(55, slider.getProgress());
        assertTrue(Phone.texts(phone.row("Air slider position")).contains("55%"));

        phone.toggle("Operation auto/manual");
        assertEquals(View.VISIBLE, phone.view(R.id.actionText).getVisibility());
        // The slider moves while the switch is off, yet the save that follows must leave
        // cAirSlider at 55.
        phone.slide(slider, 0.7f);
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(0), phone.stove.get("cAirSliderAutoManual"));
        assertEquals(Integer.valueOf(55), phone.stove.get("cAirSlider"));

        phone.toggle("Operation auto/manual");
        // 0.3 of the bar lands below the starting 55, so the stored value can only match the
        // slider if the new position was written.
        phone.slide(slider, 0.3f);
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(1), phone.stove.get("cAirSliderAutoManual"));
        assertEquals(Integer.valueOf(slider.getProgress()), phone.stove.get("cAirSlider"));
        assertTrue(slider.getProgress() < 55);
        // After the second save the action text is no longer shown.
        assertFalse(phone.view(R.id.actionText).isShown());
    }
}
