/*
 * Stateless helpers the screens share. They set up title-bar buttons that start HomeActivity or
 * MainMenuActivity, store the language code in the "settings" preferences and push it into both
 * the activity's and the application's resources, and read digit key codes. They also convert
 * between ints and boolean bit arrays and draw the home screen's arc into an ImageView.
 * setDefaultLocale only reapplies what setLocale stored earlier. getBitsArray and getBitsValue
 * treat index 0 as the lowest bit, while getIntegerFromBitsArray treats it as the highest.
 */
package com.jallera.schiedel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.ui.MainMenuActivity;

import java.util.Locale;

/**
 * Helpers that the screens share: the title bar's buttons, the language, keys, bits and the home
 * screen's arc.
 */
public class Utils {

    /**
     * Preferences file and key under which setLocale stores the language code and setDefaultLocale
     * reads it.
     */
    private static final String PREFERENCES = "settings";
    private static final String LANGUAGE_KEY = "language";
    /**
     * getBitsArray always returns this many bits, and any higher bits of the value are ignored.
     */
    private static final int BITS = 16;
    /**
     * The arc is a half circle from the left (standby) to the right (the last step, 9).
     */
    private static final int LAST_STEP = 9;
    /**
     * Bitmap width in pixels; the height is half of it plus the stroke, 162, since only the top
     * half of the circle is drawn.
     */
    private static final int ARC_WIDTH = 300;
    private static final int ARC_STROKE = 12;
    private static final int ARC_OFF_COLOR = 0xFF616161;
    private static final int ARC_ON_COLOR = 0xFFC62828;

    // back button shows and goes back, as the system's back does
    public void setBackListener(final Activity activity) {
        // The button must exist in the activity's layout; it is made visible here.
        View backButton = activity.findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public void setMenuClickListeners(Activity activity) {
        setMenuClickListeners(activity, false, false);
    }

    /**
     * Home button opens HomeActivity and menu button opens MainMenuActivity; on Home and on the
     * menu their own button does nothing.
     */
    public void setMenuClickListeners(final Activity activity, boolean isHome, boolean isMenu) {
        if (!isHome) {
            setStartListener(activity, R.id.homeButton, HomeActivity.class);
        }
        if (!isMenu) {
            setStartListener(activity, R.id.menuButton, MainMenuActivity.class);
        }
    }

    private void setStartListener(final Activity activity, int buttonId, final Class<?> activityClass) {
        activity.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener starts the target screen from the given activity with a plain
                // intent.
                activity.startActivity(new Intent(activity, activityClass));
            }
        });
    }

    /**
     * Keeps the choice and applies it; "" is English.
     */
    public void setLocale(Activity activity, String lang) {
        // apply writes the preference in the background, while the locale is applied right away.
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(LANGUAGE_KEY, lang).apply();
        applyLocale(activity, lang);
    }

    /**
     * Applies the kept choice, if one was made.
     */
    public void setDefaultLocale(Activity activity) {
        String lang = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(LANGUAGE_KEY, null);
        if (lang != null) {
            applyLocale(activity, lang);
        }
    }

    public String getStringByLocal(Activity activity, int resId, String lang) {
        // Works on a copy of the configuration, so the activity's resources keep their language
        // and only the returned string is in lang.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(toLocale(lang));
        return activity.createConfigurationContext(config).getResources().getString(resId);
    }

    private void applyLocale(Activity activity, String lang) {
        Locale locale = toLocale(lang);
        // Also changes the JVM default, which anything later calling Locale.getDefault sees.
        Locale.setDefault(locale);
        // The application's resources serve the screens opened later.
        for (Resources resources : new Resources[]{activity.getResources(),
                activity.getApplicationContext().getResources()}) {
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    private Locale toLocale(String lang) {
        // An empty code means English; any other string is used as a language code as it is.
        return lang.isEmpty() ? Locale.ENGLISH : new Locale(lang);
    }

    // digit keys of the top row and of the number pad give 0 to 9
    public int getNumberFromKey(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            // Number-pad digits: KEYCODE_NUMPAD_7 gives 7.
            return keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        // Top-row digits: KEYCODE_7 gives 7. A key code outside both digit ranges gives a number
        // outside 0 to 9.
        return keyCode - KeyEvent.KEYCODE_0;
    }

    /**
     * The 16 low bits of value; the index is the bit number.
     */
    public boolean[] getBitsArray(int value) {
        boolean[] bits = new boolean[BITS];
        for (int i = 0; i < BITS; i++) {
            // Index i holds bit i, so 5 gives true, false, true and then false for the rest.
            bits[i] = (value & (1 << i)) != 0;
        }
        return bits;
    }

    /**
     * The number held by bits from to to, both included; bit from is the lowest.
     */
    public int getBitsValue(boolean[] bits, int from, int to) {
        int value = 0;
        for (int i = to; i >= from; i--) {
            // Runs from the top down, so bit to ends up highest: with the bits of 13 (1101), from
            // 1 to 3 gives 110, which is 6.
            value = (value << 1) | (bits[i] ? 1 : 0);
        }
        return value;
    }

    /**
     * The number the array spells; index 0 is the highest bit.
     */
    public int getIntegerFromBitsArray(boolean[] bits) {
        int value = 0;
        for (boolean bit : bits) {
            // The first element becomes the highest bit: true, false, false gives 4, the reverse
            // of getBitsArray's order.
            value = (value << 1) | (bit ? 1 : 0);
        }
        return value;
    }

    /**
     * Draws the home screen's arc, lit from standby up to the given step.
     */
    public void drawHomeArc(Activity activity, int step) {
        ImageView arcView = activity.findViewById(R.id.homeArc);
        Bitmap bitmap = Bitmap.createBitmap(ARC_WIDTH, ARC_WIDTH / 2 + ARC_STROKE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ARC_STROKE);
        // Inset by the stroke so the thick line isn't clipped. This gives a circle of radius 138
        // around (150, 150), whose ends reach y 156 inside the 162-pixel height.
        RectF bounds = new RectF(ARC_STROKE, ARC_STROKE, ARC_WIDTH - ARC_STROKE, ARC_WIDTH - ARC_STROKE);

        paint.setColor(ARC_OFF_COLOR);
        // Draws the whole top half in the off colour first; Android angles run clockwise from
        // three o'clock, so 180 starts at the left.
        canvas.drawArc(bounds, 180, 180, false, paint);
        paint.setColor(ARC_ON_COLOR);
        // The lit part goes over it: step 3 sweeps 180 * 3 / 9 = 60 degrees, step 0 lights nothing
        // and step 9 lights the whole half.
        canvas.drawArc(bounds, 180, 180f * step / LAST_STEP, false, paint);

        arcView.setImageBitmap(bitmap);
    }
}
