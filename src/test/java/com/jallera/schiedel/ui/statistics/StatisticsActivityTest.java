/*
 * Checks the statistics list and how its screen registers for the app's data broadcast. Records
 * sit at raw addresses 0x1000 to 0x100A, two apart. The screen shows one row per record, and the
 * stove's log gives the order of reads.
 */
package com.jallera.schiedel.ui.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    @Test
    public void recordsShowTemperatureAndTimeFiveAtATimeAndZeroRestarts() {
        // Each record packs minutes in the high byte and a temperature in the low byte. 135 and 50
        // show as 02:15 and 200 °C, and 61 and 20 as 01:01 and 80 °C, so the low byte is shown
        // times four.
        Phone phone = Phone.home(Phone.stove(true)
                .setRaw("1000", (135 << 8) | 50).setRaw("1002", (61 << 8) | 20).setRaw("1004", 1)
                .setRaw("1006", 1).setRaw("1008", 1).setRaw("100a", 0));

        phone.open(R.id.statisticsMenuItem);
        phone.run(1000);

        // Five rows, for the records at 1000 to 1008; the zero record at 100A is not shown.
        assertEquals(5, ((RecyclerView) phone.view(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(Arrays.asList("0", "200 °C", "02:15"), Phone.texts(phone.row("200 °C")));
        assertTrue(Phone.texts(phone.row("80 °C")).contains("01:01"));
        List<String> log = phone.stove.log();
        // The log writes addresses in upper-case hex, hence 100A. A read of 1000 after that read
        // shows the zero record sent reading back to the first record.
        int restart = log.indexOf("read 100A");
        assertTrue(restart > log.indexOf("read 1008"));
        assertTrue(log.subList(restart, log.size()).contains("read 1000"));
    }

    @Test
    public void onlyTheAppsOwnBroadcastsReachTheScreen() {
        Phone phone = Phone.home(Phone.stove(true));
        phone.open(R.id.statisticsMenuItem);

        int receivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers for the app's data action are counted; each must be registered as not
            // exported, and exactly one is expected.
            if (!receiver.intentFilter.hasAction("com.jallera.schiedel.ACTION_DATA_AVAILABLE")) continue;
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            receivers++;
        }
        assertEquals(1, receivers);
    }
}
