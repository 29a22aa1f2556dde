/*
 * Runs the whole app against a Stove under Robolectric and checks what BLEConnector does with
 * requests and answers: values decoded by type, a write going ahead of the next read, and the read
 * loop going on past requests that get no answer.
 */
package com.jallera.schiedel.ble;

import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.ui.SplashActivity;
import com.jallera.schiedel.utils.GlobalAssistant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.Host;
import standin.Stove;

@RunWith(RobolectricTestRunner.class)
public class BLEConnectorTest {

    @Test
    public void valuesAreDecodedByTheirTypeCode() {
        // -300 must survive sign extension, and 0xFFFE must come back as 65534, not -2, so
        // cAirSlider is read unsigned.
        Phone.home(Phone.stove(true).set("cAmbientTemp", -300).set("cAirSlider", 0xFFFE));

        // The values are read from the application's cache rather than from the screen.
        GlobalAssistant app = (GlobalAssistant) RuntimeEnvironment.getApplication();
        assertEquals(Integer.valueOf(-300), app.getCachedValues().get("cAmbientTemp"));
        assertEquals(Integer.valueOf(0xFFFE), app.getCachedValues().get("cAirSlider"));
    }

    @Test
    public void aWriteGoesOutBeforeTheNextRead() {
        Phone phone = Phone.home(Phone.stove(true));
        List<String> log = phone.stove.log();
        // Counts the entries logged so far, so the first one after the click can be checked.
        int before = log.size();

        phone.click(R.id.centerFire);

        // The click's write must be the very next request the stove logs, ahead of any read.
        assertEquals("write 1C5C=3", log.get(before));
    }

    @Test
    public void unansweredRequestsDoNotStopTheLoop() {
        Host.grantBluetooth();
        // Only two registers are set; reads of the others get no answer, and each is dropped after
        // the connector's answer timeout.
        Phone phone = new Phone(new Stove(Phone.ADDRESS, "Stove", true)
                .set("_RelayFunct3", 0).set("cAirSlider", 40).inRange());
        phone.host.start(SplashActivity.class);

        // Home must show within 16000 ms here; 13000 ms more of polling follow before the slider's
        // value is checked.
        assertEquals(HomeActivity.class, phone.run(16000).getClass());
        phone.run(13000);
        assertEquals("40", phone.text(R.id.airSliderText));
    }
}
