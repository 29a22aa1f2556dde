/*
 * Checks the user settings list. Five base rows each open their own screen, and two more rows
 * depend on stove registers. Function 6 on relay 2 adds a Sezam row at the top, which writes a
 * relay opening instead of opening a screen. A SUSI value of 1 adds a SUSI row after Language.
 */
package com.jallera.schiedel.ui;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.settings.DoorInactiveActivity;
import com.jallera.schiedel.ui.settings.InfoActivity;
import com.jallera.schiedel.ui.settings.LanguageActivity;
import com.jallera.schiedel.ui.settings.OperationAutoManualActivity;
import com.jallera.schiedel.ui.settings.SUSIActivity;
import com.jallera.schiedel.ui.settings.SchemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsActivityTest {

    @Test
    public void theFiveRowsOpenTheirScreens() {
        Phone phone = Phone.home(Phone.stove(true));
        phone.open(R.id.userSettingsMenuItem);
        phone.run(500);

        // The base list holds exactly five rows when neither extra row applies.
        assertEquals(5, ((RecyclerView) phone.view(R.id.recyclerView)).getAdapter().getItemCount());
        // Pairs each row label with the screen it should open. After each tap, back must return to
        // the list so the next label can be found.
        Object[][] rows = {{"Operation auto/manual", OperationAutoManualActivity.class},
                {"Language", LanguageActivity.class}, {"Door inactive", DoorInactiveActivity.class},
                {"Info", InfoActivity.class}, {"Scheme", SchemeActivity.class}};
        for (Object[] row : rows) {
            assertEquals(row[1], phone.tap((String) row[0]).getClass());
            assertEquals(UserSettingsActivity.class, phone.host.back().getClass());
        }
    }

    @Test
    public void sezamOpensTheRelayAndSusiFollowsLanguage() {
        Phone phone = Phone.home(Phone.stove(true).set("_RelayFunct2", 6).set("cSusi", 1));
        phone.open(R.id.userSettingsMenuItem);
        phone.run(500);

        assertEquals("Sezam", Phone.texts(phone.row("Sezam")).get(0));
        RecyclerView list = phone.view(R.id.recyclerView);
        // With Sezam first, Language moves to child 2 and SUSI follows at child 3.
        assertEquals("Language", Phone.texts(list.getChildAt(2)).get(0));
        assertEquals("SUSI", Phone.texts(list.getChildAt(3)).get(0));

        // Tapping Sezam stays on the list, sets cSezam to 1 and shows a toast.
        phone.tap("Sezam");
        assertEquals(Integer.valueOf(1), phone.stove.get("cSezam"));
        assertEquals("Opening the relay", Phone.toast());
        assertEquals(SUSIActivity.class, phone.tap("SUSI").getClass());
    }
}
