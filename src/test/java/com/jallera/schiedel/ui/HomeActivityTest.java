/*
 * Drives the home screen against a simulated stove and checks how register values become the
 * title, status circles, icons and texts. Each test seeds the stove and opens home. It then
 * changes registers and advances the clock, usually by 500 ms, so the screen's periodic refresh
 * picks up the change. Active errors replace the title with a rotating message, and a rising motor
 * bit shows a short success banner. A missing stove leads to repeated scans, and tapping a flame
 * writes a new power level back to the stove.
 */
package com.jallera.schiedel.ui;

import static com.jallera.schiedel.Phone.drawableOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.Host;
import standin.Stove;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Maps a view's background to its drawable resource id so it can be compared with the
     * R.drawable constants.
     */
    private static int background(Phone phone, int id) {
        return drawableOf(phone.view(id).getBackground());
    }

    @Test
    public void statusSetsTitleAndCirclesWithRefillShifted() {
        // Status 4 is expected to read "Glowing". The glowing circle turns yellow and the falling
        // circle red. The refill circle uses its own red variant, and the chamber flush circle
        // stays plain.
        Phone phone = Phone.home(Phone.stove(true).set("cControllerStatus", 4));

        assertEquals("Glowing", phone.text(R.id.homeTitleText));
        assertEquals(R.drawable.home_circle_yellow, background(phone, R.id.glowingCircle));
        assertEquals(R.drawable.home_circle_red, background(phone, R.id.fallingCircle));
        assertEquals(R.drawable.home_refill_circle_red, background(phone, R.id.refillCircle));
        assertEquals(R.drawable.home_circle, background(phone, R.id.chamber_flushCircle));
        assertEquals(R.drawable.ic_glowing_yellow, drawableOf(((ImageView) phone.view(R.id.glowingIcon)).getDrawable()));

        phone.stove.set("cControllerStatus", 2);
        // Register changes only reach the screen after a refresh, which is why every set is
        // followed by a run.
        phone.run(500);
        assertEquals("Raising", phone.text(R.id.homeTitleText));
        assertEquals(R.drawable.home_circle, background(phone, R.id.glowingCircle));
        // At status 2 both the glowing circle and the refill circle fall back to their plain
        // drawables.
        assertEquals(R.drawable.home_refill_circle, background(phone, R.id.refillCircle));

        phone.stove.set("cControllerStatus", 7);
        phone.run(500);
        assertEquals("Overheat", phone.text(R.id.homeTitleText));
    }

    @Test
    public void doorThenManualThenRefillTakeTheTitle() {
        // Door open, manual mode and refill are all active at once. The title must follow that
        // priority order, and each one is cleared in turn to show the next, ending on "Ignition"
        // when none is left.
        Phone phone = Phone.home(Phone.stove(true)
                .set("_bDoorOpen", 1).set("cAirSliderAutoManual", 1).set("cRefillStatus", 1));
        assertEquals("Door open", phone.text(R.id.homeTitleText));

        phone.stove.set("_bDoorOpen", 0);
        phone.run(500);
        assertEquals("Manual mode", phone.text(R.id.homeTitleText));
        // The hand icon appears together with the manual mode title.
        assertEquals(View.VISIBLE, phone.view(R.id.handIcon).getVisibility());

        phone.stove.set("cAirSliderAutoManual", 0);
        phone.run(500);
        assertEquals("Refill", phone.text(R.id.homeTitleText));
        assertEquals(R.drawable.home_circle_red, background(phone, R.id.fallingCircle));

        phone.stove.set("cRefillStatus", 0);
        phone.run(500);
        assertEquals("Ignition", phone.text(R.id.homeTitleText));
    }

    @Test
    public void temperaturesAndAirSliderShowTheStoveValues() {
        // Only the ambient temperature is seeded, and a negative value keeps its sign. The exhaust
        // value of 245 and the slider value of 55 come from the simulated stove's own defaults.
        Phone phone = Phone.home(Phone.stove(true).set("cAmbientTemp", -4));

        assertEquals("-4", phone.text(R.id.currentTempText));
        assertEquals("245", phone.text(R.id.exhaustTempText));
        assertEquals("55", phone.text(R.id.airSliderText));
        assertEquals(R.drawable.ic_air_slider_2, drawableOf(((ImageView) phone.view(R.id.airSliderIcon)).getDrawable()));

        // A slider value of 80 moves the icon from level 2 to level 3. Setting bit 12 of the
        // sensor error register replaces the ambient temperature with dashes.
        phone.stove.set("cAirSlider", 80).set("cSensorError", 1 << 12);
        phone.run(500);
        assertEquals(R.drawable.ic_air_slider_3, drawableOf(((ImageView) phone.view(R.id.airSliderIcon)).getDrawable()));
        assertEquals("- - -", phone.text(R.id.currentTempText));

        // Clearing the initialised flag hides the slider value behind the same dashes.
        phone.stove.set("cAirSliderInitialized", 0);
        phone.run(500);
        assertEquals("- - -", phone.text(R.id.airSliderText));
    }

    @Test
    public void sensorAndMotorErrorsCycleAndDisabledBitsGiveNone() {
        // Sets sensor error bits 8 and 5 and motor error bit 1. Only sensor bit 5 and motor bit 1
        // are expected to produce messages, so bit 8 produces none, and the message replaces the
        // title.
        Phone phone = Phone.home(Phone.stove(true).set("cSensorError", (1 << 8) | (1 << 5)).set("cMotorError", 1 << 1));

        TextView message = phone.view(R.id.errorMessageText);
        assertEquals(View.GONE, phone.view(R.id.homeTitleText).getVisibility());
        Set<String> shown = new HashSet<>();
        // Takes four samples 5 s apart. The collected set must equal exactly the two expected
        // messages, so the rotation shows both and nothing else.
        for (int i = 0; i < 4; i++) {
            shown.add(message.getText().toString());
            phone.run(5000);
        }
        assertEquals(new HashSet<>(Arrays.asList("Sensor error 5", "Air motor error 1")), shown);

        // With only bit 8 left no message applies, so the error banner hides and the title
        // returns.
        phone.stove.set("cSensorError", 1 << 8).set("cMotorError", 0);
        phone.run(500);
        assertEquals(View.GONE, phone.view(R.id.errorMessage).getVisibility());
        assertEquals(View.VISIBLE, phone.view(R.id.homeTitleText).getVisibility());
    }

    @Test
    public void motorSuccessShowsOnlyWhenItsBitRises() {
        // Motor bit 7 is already set at start, and that must not show the banner. The banner only
        // appears when the bit is seen rising from 0 to 1.
        Phone phone = Phone.home(Phone.stove(true).set("cMotorError", 1 << 7));
        assertEquals(View.GONE, phone.view(R.id.homeMotorSuccess).getVisibility());

        phone.stove.set("cMotorError", 0);
        phone.run(500);
        phone.stove.set("cMotorError", 1 << 7);
        boolean shown = false;
        // Polls in 20 ms steps for up to 400 ms, and requires both the banner and the success text
        // to show together.
        for (int i = 0; i < 20 && !shown; i++) {
            phone.run(20);
            shown = phone.view(R.id.homeMotorSuccess).getVisibility() == View.VISIBLE
                    && phone.text(R.id.errorMessageText).equals("Air motor works correctly");
        }
        assertTrue(shown);
        // One second later the banner has gone again.
        phone.run(1000);
        assertEquals(View.GONE, phone.view(R.id.homeMotorSuccess).getVisibility());
    }

    @Test
    public void withoutDeviceSaysSoAndRescansUntilTheStoveIsFound() {
        // Bluetooth is granted, but home is started directly rather than through Phone.home, so no
        // stove is connected at first.
        Host.grantBluetooth();
        Phone phone = new Phone(Phone.stove(true));
        phone.host.start(HomeActivity.class);
        phone.run(100);
        assertEquals("No stove connected", phone.text(R.id.errorMessageText));

        // Once the stove is in range, 15 s must be enough for a rescan to find it. The banner then
        // hides, the stove's 22 appears, and the stove's log records traffic.
        phone.stove.inRange();
        phone.run(15000);
        assertEquals(View.GONE, phone.view(R.id.errorMessage).getVisibility());
        assertEquals("22", phone.text(R.id.currentTempText));
        assertFalse(phone.stove.log().isEmpty());
    }

    @Test
    public void tappingTheFlamesCyclesThePowerLevel() {
        // At power level 2 the centre flame is drawn red.
        Phone phone = Phone.home(Phone.stove(true).set("cPowerIcon", 2));
        assertEquals(R.drawable.ic_fire_red, drawableOf(((ImageView) phone.view(R.id.centerFire)).getDrawable()));

        // The left flame raises the level from 2 to 3, and the write appears in the stove's log as
        // register 1C5C set to 3. The right flame then sets the level to 1.
        phone.click(R.id.leftFire);
        assertEquals(Integer.valueOf(3), phone.stove.get("cPowerIcon"));
        assertTrue(phone.stove.log().contains("write 1C5C=3"));
        phone.click(R.id.rightFire);
        assertEquals(Integer.valueOf(1), phone.stove.get("cPowerIcon"));
        // After a refresh at level 1, the left flame is the one drawn red.
        phone.run(500);
        assertEquals(R.drawable.ic_fire_red, drawableOf(((ImageView) phone.view(R.id.leftFire)).getDrawable()));
    }
}
