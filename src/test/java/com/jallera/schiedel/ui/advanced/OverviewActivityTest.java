/*
 * Checks that the overview screen formats each stove value into its row. This covers temperatures
 * in °C, PT values with one decimal and a comma, relay functions and on/off states, switch modes,
 * and switch and door states.
 */
package com.jallera.schiedel.ui.advanced;

import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewActivityTest {

    /**
     * Takes the first text in a row as that row's value.
     */
    private static String value(Phone phone, String row) {
        return Phone.texts(phone.row(row)).get(0);
    }

    @Test
    public void showsSensorsRelaysAndDoorSwitches() {
        Phone phone = Phone.advanced(Phone.stove(true).set("cSensorError", 1 << 9).set("BoardTemp", 35)
                .set("vPtTempDec1", 235).set("vPtTempDec2", 180).set("vPtTempDec3", -12)
                .set("_RelayStatus", 5).set("_RelayFunct3", 5).set("DoorSwMode1", 1).set("DoorSwMode2", 2)
                .set("_bDoorSw1", 1).set("_bDoorSw2", 0));
        phone.tap("Overview");
        phone.run(1000);

        assertEquals("22 °C", value(phone, "Ambient temperature"));
        assertEquals("35 °C", value(phone, "Board temperature"));
        assertEquals("55 %", value(phone, "Air slider"));
        assertEquals("245 °C", value(phone, "K-type temperature"));
        // PT values are stored in tenths, so 235 shows as 23,5 and -12 as -1,2. PT2 shows dashes
        // even though 180 is set, and sensor error bit 9 is the only other thing seeded.
        assertEquals("23,5 °C", value(phone, "PT1 temperature"));
        assertEquals("- - -", value(phone, "PT2 temperature"));
        assertEquals("-1,2 °C", value(phone, "PT3 temperature"));
        // Relay 1 reads Combustion without a function being seeded, while relay 3's function 5
        // reads as Timer.
        assertEquals("Combustion", value(phone, "Relay 1 function"));
        // Relay status 5 has bits 0 and 2 set, so relay 1 shows On and relay 2 Off.
        assertEquals("On", value(phone, "Relay 1 status"));
        assertEquals("Off", value(phone, "Relay 2 status"));
        assertEquals("Timer", value(phone, "Relay 3 function"));
        assertEquals("Normally closed", value(phone, "Switch 1"));
        // Both switch statuses read Active. Door 1 shows Open with its bit at 1, and door 2 Closed
        // with 0.
        assertEquals("Active", value(phone, "Switch 1 status"));
        assertEquals("Open", value(phone, "Door 1 status"));
        assertEquals("Active", value(phone, "Switch 2 status"));
        assertEquals("Closed", value(phone, "Door 2 status"));
    }
}
