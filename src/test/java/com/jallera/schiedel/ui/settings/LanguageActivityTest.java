/*
 * Walks English, German, French and back to English through the Language settings. Each step
 * checks the save label, the cLanguage value written to the stove, and the home screen's texts in
 * the new language. Menu rows are opened by their translated names, so each step depends on the
 * one before having switched the interface.
 */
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
    public void eachPickedLanguageShowsItsSaveLabelAndHomeInIt() {
        // cLanguage 0 goes with the English title here; German is saved as 1 and French as 3.
        Phone phone = Phone.home(Phone.stove(true).set("cLanguage", 0));
        assertEquals("Ignition", phone.text(R.id.homeTitleText));

        phone.open(R.id.userSettingsMenuItem, "Language", "Deutsch");
        assertEquals("Speichern", phone.text(R.id.actionText));
        assertEquals(HomeActivity.class, phone.click(R.id.actionText).getClass());
        assertEquals(Integer.valueOf(1), phone.stove.get("cLanguage"));
        // The locale is read from the configuration of the screen in front after saving, which is
        // the HomeActivity just returned to.
        assertEquals("de", phone.screen().getResources().getConfiguration().getLocales().get(0).getLanguage());
        phone.run(500);
        assertEquals("Menü", phone.text(R.id.menuButton));
        assertEquals("Zündung", phone.text(R.id.homeTitleText));

        phone.open(R.id.userSettingsMenuItem, "Sprache", "Français");
        assertEquals("Enregistrer", phone.text(R.id.actionText));
        phone.click(R.id.actionText);
        assertEquals(Integer.valueOf(3), phone.stove.get("cLanguage"));
        phone.run(500);
        assertEquals("Accueil", phone.text(R.id.homeButton));
        assertEquals("Allumage", phone.text(R.id.homeTitleText));

        // The JVM default is set to English first, so a "fr" after a fresh start from
        // SplashActivity can only come from the saved choice being applied at start.
        Locale.setDefault(Locale.ENGLISH);
        phone.host.start(SplashActivity.class);
        assertEquals("fr", Locale.getDefault().getLanguage());

        phone.run(2000);
        phone.open(R.id.userSettingsMenuItem, "Langue", "English");
        assertEquals("Save", phone.text(R.id.actionText));
        phone.click(R.id.actionText);
        phone.run(500);
        assertEquals("Home", phone.text(R.id.homeButton));
        assertEquals("Ignition", phone.text(R.id.homeTitleText));
    }
}
