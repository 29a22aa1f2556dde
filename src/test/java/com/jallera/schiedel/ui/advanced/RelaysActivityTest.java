/*
 * Checks the relay list, the function picker for each relay, and the settings page that follows
 * when a function has data. Function codes are shown by name. Picking Off saves and returns to the
 * list, while Timer saves and moves on to a page showing the timer duration. The differential
 * thermostat's page formats its sensors and temperatures and opens selection or value editors.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelaysActivityTest {

    @Test
    public void functionsAreListedAndPickedOffClosesTimerOpensItsSettings() {
        // Function codes 1 and 2 read as Combustion and Hot thermostat. Relay 1's timer duration
        // is seeded at 90 s for the later check.
        Phone phone = Phone.advanced(Phone.stove(true).set("_RelayFunct1", 1).set("_RelayFunct3", 2).set("_RelayTime1", 90));
        assertEquals(RelaysActivity.class, phone.tap("Relays").getClass());
        phone.run(300);
        assertTrue(Phone.texts(phone.row("Relay 1")).contains("Combustion"));
        assertTrue(Phone.texts(phone.row("Relay 3")).contains("Hot thermostat"));

        assertEquals(SingleRelayActivity.class, phone.tap("Relay 3").getClass());
        phone.run(300);
        assertTrue(phone.checked("Hot thermostat"));
        // Off writes 0 and goes straight back to the list.
        phone.toggle("Off");
        assertEquals(RelaysActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals(Integer.valueOf(0), phone.stove.get("_RelayFunct3"));

        phone.tap("Relay 1");
        // Timer is written as 5 before the settings page opens, and that page shows the seeded 90
        // s. Back from there skips the picker and returns to the list.
        phone.toggle("Timer");
        assertEquals(SingleRelayDataActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals(Integer.valueOf(5), phone.stove.get("_RelayFunct1"));
        phone.run(300);
        assertTrue(Phone.texts(phone.row("Timer duration")).contains("90 s"));
        assertEquals(RelaysActivity.class, phone.host.back().getClass());
    }

    @Test
    public void differentialThermostatShowsFormattedSettingsThatOpenTheirEditors() {
        // Function 4 selects the differential thermostat. Sensor values 1 and 2 read as PT2 and
        // PT3, and both hysteresis values are stored in tenths.
        Phone phone = Phone.advanced(Phone.stove(true).set("_RelayFunct2", 4).set("_RelaySensor2", 1)
                .set("_RelayBuffSensor2", 2).set("_RelaySetTemp2", 65).set("_RelayHyst2", 25)
                .set("_RelayHystDT", 15).set("_RelayAlarmTemp", 90));
        phone.tap("Relays");
        phone.tap("Relay 2");
        phone.run(300);
        assertTrue(phone.checked("Differential thermostat"));
        phone.click(R.id.actionText);
        phone.run(500);

        assertTrue(Phone.texts(phone.row("Fireplace sensor")).contains("PT2 sensor"));
        assertTrue(Phone.texts(phone.row("Buffer sensor")).contains("PT3 sensor"));
        assertTrue(Phone.texts(phone.row("Temperature threshold")).contains("65"));
        // 25 shows as 2,5 °C and 15 as 1,5 with no unit, while both thresholds stay whole numbers.
        assertTrue(Phone.texts(phone.row("Hysteresis")).contains("2,5 °C"));
        assertTrue(Phone.texts(phone.row("Hysteresis ΔT")).contains("1,5"));
        assertTrue(Phone.texts(phone.row("Alarm threshold")).contains("90"));

        assertEquals(SingleSelectionActivity.class, phone.tap("Buffer sensor").getClass());
        phone.run(300);
        assertTrue(phone.checked("PT3 sensor"));
        phone.host.back();
        assertEquals(SingleValueActivity.class, phone.tap("Hysteresis").getClass());
        phone.run(300);
        // The hysteresis editor starts from the raw 25 padded to four digits, not from the
        // formatted 2,5.
        assertEquals("0025", phone.digits());
    }
}
