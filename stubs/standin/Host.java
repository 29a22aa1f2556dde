// Stand-in for the Android system around the app (the host is not rebuilt): Robolectric runs the app, and this plays the phone's part. Not part of the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grants what the user would grant, and keeps the activity stack as Android does: it starts what
 * the app starts (for a result too, with NO_HISTORY and CLEAR_TASK), pauses and stops what is
 * covered, and when an activity finishes, resumes the one below. A result goes back only to the
 * activity that asked for it, when that one comes back to the front; a result whose requester is
 * gone is dropped. The system's own dialogs are refused.
 */
public class Host {

    private static final long STEP = 10;

    private final List<Entry> mStack = new ArrayList<>();

    public Host() {
        // Frames come as the clock runs, as on a phone; an animation that never ends (a switch
        // animated on every reading) would otherwise push the clock on by itself.
        ShadowChoreographer.setPaused(true);
    }

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Entry requester;
        final boolean noHistory;
        final List<Runnable> results = new ArrayList<>();

        Entry(ActivityController<? extends Activity> controller, int requestCode, Entry requester, boolean noHistory) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.requester = requester;
            this.noHistory = noHistory;
        }
    }

    /**
     * The phone has Bluetooth LE, it is on, and the user has granted the permissions.
     */
    public static void grantBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Class<T> activityClass) {
        launch(new Intent(RuntimeEnvironment.getApplication(), activityClass), -1, null);
        return (T) current();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
    }

    /**
     * Runs the main looper for the given simulated time, following the app between screens.
     */
    public Activity run(long millis) {
        for (long t = 0; t < millis; t += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            follow();
        }
        return current();
    }

    /**
     * Presses the system's back button.
     */
    public Activity back() {
        current().onBackPressed();
        follow();
        return current();
    }

    /**
     * Turns the screen off and on again: the activity in front stops and comes back.
     */
    public Activity screenOffAndOn() {
        ActivityController<? extends Activity> controller = mStack.get(mStack.size() - 1).controller;
        controller.pause().stop();
        controller.restart().resume();
        follow();
        return current();
    }

    private void follow() {
        boolean changed = true;
        while (changed) {
            // What a finishing activity started covers it before it goes, as on a phone.
            changed = launchStarted() || removeFinished();
        }
    }

    private boolean removeFinished() {
        boolean changed = false;
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Entry entry = mStack.get(i);
            if (!entry.controller.get().isFinishing()) continue;
            boolean top = i == mStack.size() - 1;
            mStack.remove(i);
            if (entry.requestCode >= 0 && mStack.contains(entry.requester)) {
                // Kept until the requester comes back to the front.
                ShadowActivity finished = shadowOf(entry.controller.get());
                int resultCode = finished.getResultCode();
                Intent data = finished.getResultIntent();
                entry.requester.results.add(() -> shadowOf(entry.requester.controller.get())
                        .callOnActivityResult(entry.requestCode, resultCode, data));
            }
            if (top) {
                entry.controller.pause();
                if (!mStack.isEmpty()) {
                    Entry below = mStack.get(mStack.size() - 1);
                    below.controller.restart();
                    for (Runnable result : below.results) result.run();
                    below.results.clear();
                    below.controller.resume();
                }
                entry.controller.stop();
            }
            entry.controller.destroy();
            changed = true;
        }
        return changed;
    }

    private boolean launchStarted() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        Activity anyActivity = current();
        if (anyActivity == null) return false;
        Entry requester = requester();
        while ((next = shadowOf(anyActivity).getNextStartedActivityForResult()) != null) {
            shadowOf(anyActivity).getNextStartedActivity();
            started.add(next);
        }
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult intent : started) {
            launch(intent.intent, intent.requestCode, intent.requestCode >= 0 ? requester : null);
        }
        return !started.isEmpty();
    }

    /**
     * The activity of the stack that has called startActivityForResult since the last step: Android
     * marks it in Activity.mStartedActivity, which is read and cleared here.
     */
    private Entry requester() {
        Entry requester = null;
        try {
            Field startedActivity = Activity.class.getDeclaredField("mStartedActivity");
            startedActivity.setAccessible(true);
            for (Entry entry : mStack) {
                if (startedActivity.getBoolean(entry.controller.get())) requester = entry;
                startedActivity.setBoolean(entry.controller.get(), false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return requester;
    }

    private void launch(Intent intent, int requestCode, Entry requester) {
        Entry covered = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (intent.getComponent() == null) {
            // A system dialog, such as the request to turn Bluetooth on: the user says no.
            if (requester != null) {
                // The result reaches the requester at once, while it stays resumed; Android would
                // pause it behind the dialog and deliver the result just before it resumes.
                shadowOf(requester.controller.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        // The stack is cleared on CLEAR_TASK alone, whereas Android applies that flag only
        // together with FLAG_ACTIVITY_NEW_TASK.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                Entry entry = mStack.remove(mStack.size() - 1);
                if (entry == covered) entry.controller.pause();
                entry.controller.stop().destroy();
            }
            covered = null;
        }
        if (covered != null) covered.controller.pause();

        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        mStack.add(new Entry(controller, requestCode, requester, (intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0));
        controller.setup();

        if (covered != null) {
            covered.controller.stop();
            if (covered.noHistory) {
                mStack.remove(covered);
                covered.controller.destroy();
            }
        }
    }
}
