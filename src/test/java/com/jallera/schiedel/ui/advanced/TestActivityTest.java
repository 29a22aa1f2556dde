/*
 * Checks the test screen. Opening it switches the air slider to manual, each control writes
 * straight to the stove, and leaving the screen sets the slider back to automatic.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void resetSliderAndRelayTestsAreWrittenAndAutoManualIsRestored() {
        Phone phone = Phone.advanced(Phone.stove(true).set("cControllerReset", 0));
        assertEquals(TestActivity.class, phone.tap("Test").getClass());
        phone.run(500);
        // The manual flag is set while the screen is open.
        assertEquals(Integer.valueOf(1), phone.stove.get("cAirSliderAutoManual"));

        phone.toggle("Controller reset");
        // The reset toggle is expected to write 170.
        assertEquals(Integer.valueOf(170), phone.stove.get("cControllerReset"));

        SeekBar slider = phone.view(R.id.recyclerView).findViewById(R.id.seekBar);
        // Moving the slider to 30 % writes its new progress, which must differ from the default
        // 55.
        phone.slide(slider, 0.3f);
        assertEquals(Integer.valueOf(slider.getProgress()), phone.stove.get("cAirSlider"));
        assertTrue(slider.getProgress() != 55);

        phone.toggle("Relay 1");
        // Relay 1 gives 1|2 = 3, and relay 3 then adds 8 to make 11, so relay toggles add to cTest
        // instead of replacing it.
        assertEquals(Integer.valueOf(1 | 2), phone.stove.get("cTest"));
        phone.toggle("Relay 3");
        assertEquals(Integer.valueOf(1 | 2 | 8), phone.stove.get("cTest"));

        phone.host.back();
        phone.run(300);
        // Leaving the screen writes 0 back to the auto/manual register.
        assertEquals(Integer.valueOf(0), phone.stove.get("cAirSliderAutoManual"));
    }
}
