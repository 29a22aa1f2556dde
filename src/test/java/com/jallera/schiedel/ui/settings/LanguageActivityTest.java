package com.jallera.schiedel.ui.settings;

import static org.junit.Assert.assertEquals;

import com.jallera.schiedel.Phone;
import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void deutschIsWrittenKeptAndHomeRestartsInIt() {
        Phone phone = Phone.home(Phone.stove(true).set("cLanguage", 0));
        phone.open(R.id.userSettingsMenuItem, "Language", "Deutsch");
        assertEquals("Save", phone.text(R.id.actionText));

        assertEquals(HomeActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals(Integer.valueOf(1), phone.stove.get("cLanguage"));
        assertEquals("de", phone.screen().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Menu", phone.text(R.id.menuButton));

        Locale.setDefault(Locale.ENGLISH);
        phone.host.start(SplashActivity.class);
        assertEquals("de", Locale.getDefault().getLanguage());
    }
}
