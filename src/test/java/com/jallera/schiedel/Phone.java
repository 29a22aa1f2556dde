/*
 * Drives the app under Robolectric the way a user would. A Host starts screens and advances time
 * through run, and a Stove answers the app's Bluetooth traffic. home and advanced build a phone
 * already at a given screen. The other methods find views on the current screen, click, tap list
 * rows, type on the keypad, hold and slide, each followed by a short run so posted work finishes
 * before the test looks again. List rows are found by their visible text, which texts and collect
 * gather.
 */
package com.jallera.schiedel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.ui.HomeActivity;
import com.jallera.schiedel.ui.SplashActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Host;
import standin.Stove;

/**
 * Uses the app as a person would: starts it with the stand-in stove behind the real connector,
 * taps, types and reads the screens.
 */
public class Phone {

    /**
     * The stove's hardware address, shared by the Stove of every test.
     */
    public static final String ADDRESS = "00:80:E1:26:9A:10";

    public final Host host = new Host();
    public final Stove stove;

    public Phone(Stove stove) {
        this.stove = stove;
    }

    /**
     * A stove with a plausible set of registers.
     */
    public static Stove stove(boolean paired) {
        // Each set names a property and the value the stove holds for it; advanced types
        // cAdvancedPassword from here.
        return new Stove(ADDRESS, "Stove", paired)
                .set("cControllerStatus", 1).set("cRefillStatus", 0).set("cAirSliderAutoManual", 0)
                .set("cAirSliderInitialized", 1).set("cAirSlider", 55).set("_bDoorOpen", 0)
                .set("cPowerIcon", 2).set("cAmbientTemp", 22).set("vTcTemp1", 245)
                .set("cSensorError", 0).set("cMotorError", 0).set("cAdvancedPassword", 1234)
                .set("cBluetoothPin", 4321).set("cTest", 0)
                .set("_RelayFunct1", 1).set("_RelayFunct2", 0).set("_RelayFunct3", 0)
                .set("cSusi", 0).set("cSezam", 0).set("cLanguage", 0)
                .set("_RelayStatus", 0).set("cSensorStatus", 0).set("cSchemeData", 0)
                .set("_vPtTempDec1", 200).set("_vPtTempDec2", 210).set("_vPtTempDec3", 220)
                .set("DoorSwMode1", 1).set("DoorSwMode2", 2).set("MotorType", 1).set("MotorRunTime", 30);
    }

    /**
     * Starts the app with the stove in range and runs it until Home shows.
     */
    public static Phone home(Stove stove) {
        // Bluetooth permission is granted and the stove put in range before the app starts, so the
        // first scan can find it.
        Host.grantBluetooth();
        stove.inRange();
        Phone phone = new Phone(stove);
        phone.host.start(SplashActivity.class);
        // Home must be showing after 2000 ms of run, or the test fails here.
        assertEquals(HomeActivity.class, phone.run(2000).getClass());
        return phone;
    }

    /**
     * Home, then Advanced settings behind the stove's password.
     */
    public static Phone advanced(Stove stove) {
        Phone phone = home(stove);
        phone.open(R.id.advancedSettingsMenuItem);
        // Lets the password screen come up before typing.
        phone.run(300);
        // The password is read back from the stove, so a test may change it.
        phone.type(String.valueOf(stove.get("cAdvancedPassword")));
        phone.click(R.id.actionText);
        return phone;
    }

    public Activity run(long millis) {
        return host.run(millis);
    }

    public Activity screen() {
        return host.current();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) screen().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public Activity click(int id) {
        view(id).performClick();
        // Every action runs the app for 100 ms so its posted work is done before the next look.
        return run(100);
    }

    /**
     * Opens screens from Home through the menu and the rows that carry these texts.
     */
    public Activity open(int menuItemId, String... rows) {
        click(R.id.menuButton);
        click(menuItemId);
        for (String row : rows) {
            tap(row);
        }
        return screen();
    }

    /**
     * Taps the list row that shows the text.
     */
    public Activity tap(String text) {
        View row = row(text);
        // The pressed state is set around the click, as a finger would leave it.
        row.setPressed(true);
        row.performClick();
        row.setPressed(false);
        return run(100);
    }

    /**
     * Flips the switch of the row that shows the text, as a finger does.
     */
    public SwitchCompat toggle(String text) {
        SwitchCompat switchCompat = row(text).findViewById(R.id.switchCompat);
        switchCompat.setPressed(true);
        switchCompat.performClick();
        switchCompat.setPressed(false);
        run(100);
        return switchCompat;
    }

    public boolean checked(String text) {
        return ((SwitchCompat) row(text).findViewById(R.id.switchCompat)).isChecked();
    }

    /**
     * The list row that shows the text, scrolling down to it.
     */
    public View row(String text) {
        RecyclerView list = view(R.id.recyclerView);
        // Searches the visible rows first, then scrolls the list one position further and gives it
        // 20 ms to lay out, up to the item count.
        for (int position = 0; position <= list.getAdapter().getItemCount(); position++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (texts(row).contains(text)) return row;
            }
            list.scrollToPosition(position);
            run(20);
        }
        // The message lists every text in the list, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /**
     * The row's texts, or the whole screen's.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public List<String> texts() {
        return texts(screen().getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        // Views that are not visible, with all their children, are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Types digits, or "<" for delete, on the screen's keyboard.
     */
    public void type(String keys) {
        for (char key : keys.toCharArray()) {
            // "<" is delete; any other character is taken as a digit offset from KEYCODE_0.
            int code = key == '<' ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_0 + key - '0';
            // The key goes straight to the activity's onKeyDown, not through a focused view.
            screen().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        run(100);
    }

    public String digits() {
        // The four digit fields, in order, as one string.
        return text(R.id.firstNumber) + text(R.id.secondNumber) + text(R.id.thirdNumber) + text(R.id.fourthNumber);
    }

    /**
     * Presses the view down, holds it for the time, and lets go.
     */
    public void hold(int id, long millis) {
        View view = view(id);
        // Down at (1, 1) with event time 0; the up carries millis as its time, so the view sees a
        // press of that length.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        run(100);
    }

    /**
     * Touches the slider at the fraction of its length and lets go.
     */
    public void slide(SeekBar seekBar, float fraction) {
        // x lies inside the padded track: on a 200-pixel bar with 10 pixels of padding on each
        // side, 0.5 gives 10 + 0.5 * 180 = 100.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    public static String toast() {
        // Fails when no toast was shown at all.
        assertNotNull(ShadowToast.getLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }

    public static int drawableOf(Drawable drawable) {
        // The resource id the drawable was created from, read through its Robolectric shadow.
        return shadowOf(drawable).getCreatedFromResId();
    }
}
