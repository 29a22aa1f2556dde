// The start (not part of the app): runs the app's launcher activity under Robolectric with a paired stand-in stove in range, then prints the screen reached and what it shows.
package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallera.schiedel.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Run with: mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final long SIMULATED_MILLIS = 8000;

    @Test
    public void start() {
        Host.grantBluetooth();
        new Stove("00:80:E1:26:9A:10", "Stove", true)
                .set("cControllerStatus", 4)
                .set("cRefillStatus", 0)
                .set("cAirSliderAutoManual", 0)
                .set("cAirSliderInitialized", 1)
                .set("cAirSlider", 55)
                .set("_bDoorOpen", 0)
                .set("cPowerIcon", 2)
                .set("cAmbientTemp", 22)
                .set("vTcTemp1", 245)
                .set("cSensorError", 0)
                .set("cMotorError", 0)
                .set("cAdvancedPassword", 1234)
                .set("cBluetoothPin", 1234)
                .set("cTest", 5)
                .set("_RelayFunct1", 1)
                .set("_RelayFunct2", 0)
                .set("_RelayFunct3", 0)
                .inRange();

        // Robolectric reports every broadcast on the error stream.
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Host host = new Host();
        host.start(SplashActivity.class);
        Activity screen = host.run(SIMULATED_MILLIS);
        System.setErr(err);

        StringBuilder shown = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), shown);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println("It shows:" + shown);
    }

    private static void collectTexts(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), shown);
            }
        }
    }
}
