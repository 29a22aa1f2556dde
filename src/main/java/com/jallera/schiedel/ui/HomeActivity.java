/*
 * Shows a stove controller's live state on the home screen and lets the user pick a fire power
 * level. onResume registers a receiver for the data-available action and hands a fixed property
 * list to GlobalAssistant. Each broadcast key/value then goes through dataReceived into handlers
 * that update the step arc, title, fire icons, temperatures, air slider and error list. Display
 * priority (door, then manual, then refill, then controller status) decides the title text and
 * which centre panel is visible. Error strings built from sensor and motor bitfields are merged
 * and cycled every 5 s, and a 250 ms loop blinks the title and refill arc. onPause stops every
 * handler, scan and fetch and unregisters the receiver.
 */
package com.jallera.schiedel.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.ble.OnScanCallback;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeActivity extends AppCompatActivity
{

    /**
     * Upper bound for the n in the home_step_<n> title resource; mSteps has 10 entries, so 9 is
     * its last index.
     */
    private static final int STEP_NAMES_LENGTH = 9;
    /**
     * Delays in milliseconds: wait before rescanning, time each error message stays visible, and
     * the blink tick.
     */
    private static final int RESCAN_WAIT = 4000;
    private static final int ERROR_SHOWN_DURATION = 5000;
    private static final int BLINK_TIME = 250;
    private GlobalAssistant globalAssistant;
    private Utils mUtils;
    /**
     * Index order matters: the adjusted controller step indexes this array, and "refill",
     * "no_ignition" and "overheat" sit at 4, 7 and 8 to match the step constants below. Names also
     * build resource names such as <name>Circle, <name>Icon and ic_<name>_yellow.
     */
    private String[] mSteps = {"standby","ignition","raising","falling","refill","glowing","chamber_flush","no_ignition","overheat","reducing_glow"};
    private String mStepTitle = "";
    /**
     * One of the PRIORITY_ values; setMainPriority writes it, and setTopTitle and setCenterImage
     * read it.
     */
    private int mDisplayPriority = 1;
    private static final int PRIORITY_STATUS = 1;
    private static final int PRIORITY_REFILL = 2;
    private static final int PRIORITY_MANUAL_MODE = 3;
    private static final int PRIORITY_DOOR = 4;
    private static final String POWER_PROPERTY = "cPowerIcon";
    private boolean mDoorOpen = false;
    private boolean mRefill = false;
    private boolean mManualMode = false;
    private boolean mNoIgnition = false;
    private boolean mOverheat = false;
    /**
     * These start true and drop to false from cAirSliderInitialized or sensor error bits; while
     * false, the matching text shows "- - -" and incoming values are not displayed.
     */
    private boolean mAirSliderInitialized = true;
    private boolean mAmbientTempInitialized = true;
    private boolean mTcTempInitialized = true;
    /**
     * Recomputed by setTopTitle and read by blinkItems on every tick, which reapplies colour and
     * alpha from them.
     */
    private boolean mTitleRed = false;
    private boolean mTitleBlink = false;
    private BluetoothDevice mDevice;
    /**
     * mErrors is rebuilt by updateErrors as main errors followed by motor errors; it is the list
     * actually displayed.
     */
    private ArrayList<String> mErrors = new ArrayList<>();
    private ArrayList<String> mMainErrors = new ArrayList<>();
    private ArrayList<String> mMotorErrors = new ArrayList<>();
    private Handler mErrorMessagesHandler;
    private Handler mNextScanHandler;
    private Handler mBlinkHandler;
    private Handler mHandler;
    /**
     * True while the error box replaces the title; cycleErrors stops reposting once this is false.
     */
    private boolean mErrorsShown = false;
    /**
     * Last raw bitfields seen, so unchanged readings skip rebuilding the message lists; resetting
     * to 0 makes the next nonzero reading rebuild.
     */
    private int mMainErrorsValue = 0;
    private int mMotorErrorsValue = 0;
    /**
     * Index into mErrors of the message on screen; -1 before the first cycle.
     */
    private int mCurrentError = 0;
    private static final int NO_IGNITION_STEP_NUMBER = 7;
    private static final int OVERHEAT_STEP_NUMBER = 8;
    /**
     * Sensor error bit numbers that errorCheck never turns into messages; the temperature flags
     * read bits separately.
     */
    private static final List<Integer> DISABLED_ERRORS = Arrays.asList(0,1,2,8,9,10);
    private BLEProperty mTestProperty;
    private BLEProperty mPowerProperty;
    /**
     * Makes the first handled broadcast write 0 to cTest once per activity instance; it is not
     * reset on pause.
     */
    private boolean mTestSet = false;
    /**
     * Keys passed to GlobalAssistant in startCommunication; dataReceived switches on these same
     * keys.
     */
    private static final String[] PROPERTIES = {
            "cMotorError",
            "cSensorError",
            "cAirSliderInitialized",
            POWER_PROPERTY,
            "cAdvancedPassword",
            "cAmbientTemp",
            "vTcTemp1",
            "cRefillStatus",
            "cAirSliderAutoManual",
            "_bDoorOpen",
            "cControllerStatus",
            "cAirSlider"};
    private static final String TEST_PROPERTY = "cTest";
    private Activity mActivity;
    /**
     * Selected fire level: 1 to 3 lights the left, centre or right icon, and 0 lights none (used
     * in manual mode).
     */
    private int mCurrFireSelection = 0;
    private int mMaxFireSelection = 3;
    private static final int REFILL_STEP_NUMBER = 4;
    /**
     * Arc step after setArcStep's adjustments; setRefillArcActive uses it to restore the refill
     * circle.
     */
    private int mArcStep = 0;
    private FrameLayout mHomeMotorSuccess;
    private FrameLayout mHomeError;
    private FrameLayout mHomeDoorOpened;
    private FrameLayout mHomeStages;
    private TextView mPowerStagesText;
    private TextView mHomeTitleText;
    private TextView mCurrentTempText;
    private TextView mExhaustTempText;
    private TextView mAirSliderText;
    private ImageView mLeftFire;
    private ImageView mCenterFire;
    private ImageView mRightFire;
    private ImageView mHandIcon;
    private ImageView mAirSliderIcon;
    private ImageView mRefillArc;
    private FrameLayout mRefillCircle;
    private FrameLayout mErrorMessageBox;
    private TextView mErrorMessageText;
    /**
     * Bit 7 of the previous motor reading. It starts true, so a bit already set at the first
     * reading shows no success message.
     */
    private boolean mOldMotorSuccess = true;
    /**
     * Blocks the success message from being added again within ERROR_SHOWN_DURATION after it was
     * added.
     */
    private boolean mShouldDisplayMotorSuccess = false;

    /**
     * Views are looked up once here. The intent filter must exist before onResume registers the
     * receiver. setArcStep(0) paints the initial standby state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        mUtils = new Utils();

        mErrorMessagesHandler = new Handler();
        mNextScanHandler = new Handler();
        mBlinkHandler = new Handler();
        mActivity = this;
        mHandler = new Handler();

        // Property descriptors are fetched once and reused by every writeData call.
        BLEProperties ble = new BLEProperties();
        mTestProperty = ble.getProperty(TEST_PROPERTY);
        mPowerProperty = ble.getProperty(POWER_PROPERTY);

        mHomeMotorSuccess = findViewById(R.id.homeMotorSuccess);
        mHomeError = findViewById(R.id.homeError);
        mHomeDoorOpened = findViewById(R.id.homeDoorOpened);
        mHomeStages = findViewById(R.id.homeStages);
        mPowerStagesText = findViewById(R.id.powerStagesText);
        mErrorMessageBox = findViewById(R.id.errorMessage);
        mErrorMessageText = findViewById(R.id.errorMessageText);
        mHomeTitleText = findViewById(R.id.homeTitleText);
        mCurrentTempText = findViewById(R.id.currentTempText);
        mExhaustTempText = findViewById(R.id.exhaustTempText);
        mAirSliderText = findViewById(R.id.airSliderText);
        mLeftFire = findViewById(R.id.leftFire);
        mCenterFire = findViewById(R.id.centerFire);
        mRightFire = findViewById(R.id.rightFire);
        mAirSliderIcon = findViewById(R.id.airSliderIcon);
        mHandIcon = findViewById(R.id.handIcon);
        mRefillArc = findViewById(R.id.arcRefill);
        mRefillCircle = findViewById(R.id.refillCircle);


        mGattIntentFilter  = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");
        // The refill arc stays hidden until blinkItems shows it during a refill.
        mRefillArc.setAlpha(0f);
        setFireControls();
        setArcStep(0);
        mUtils.setMenuClickListeners(this,true,false);

    }


    /**
     * Stops scanning, property fetching and all four handlers, so no blink, error cycle, rescan or
     * motor-success Runnable runs while paused. Unregistering pairs with the registration in
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        globalAssistant.scanLeDevice(false);
        globalAssistant.removeOnScanCallback();
        globalAssistant.stopGettingProperties();
        mErrorMessagesHandler.removeCallbacksAndMessages(null);
        mNextScanHandler.removeCallbacksAndMessages(null);
        mBlinkHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        // Forces the first error readings after resume to rebuild the message lists.
        mMainErrorsValue = 0;
        mMotorErrorsValue = 0;
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Order matters: stale error UI is hidden first. checkNoDeviceError may then show the
     * no-device message and schedule a rescan before the receiver and property fetching start.
     * blinkItems starts its self-reposting loop.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideErrorMessages();
        mDevice = globalAssistant.getDevice();
        checkNoDeviceError();
        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        startCommunication();
        blinkItems();
        globalAssistant.setActiveActivity(this);
    }

    /**
     * Closes the connection to the current device before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        globalAssistant.closeConnection(mDevice);
        super.onBackPressed();
    }


    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    private void updateTextValue(TextView textView, String text) { textView.setText(text); }

    // main arc setter
    private void setArcStep(int step) {
        // if step is < 0, set all grey
        if (step < 0) {
            // A negative step greys every circle and skips the title update.
            grayOutCircles();
            return;
        }

        // set arc and home steps titles
        setArcStepTitle(step);

        // The title was already set from the raw step, clamped to 9, while an out-of-range arc
        // step falls back to standby 0; for example, 10 gives title home_step_9 and arc step 0.
        if (step >= mSteps.length) {
            step = 0;
        }

        // chamber_flush (6) draws as glowing (5), for example step 6 gives mArcStep 5 with title
        // home_step_6. no_ignition and overheat draw the arc at standby 0.
        switch(mSteps[step]) {
            case "chamber_flush":
                step--;
                break;
            case "no_ignition":
            case "overheat":
                // if no ignition step or overheat, set active value to 0
                step = 0;
                break;
        }

        mArcStep = step;

        // The refill circle has its own drawables and yellow handling, so it is set by
        // setHomeRefillCircle; every other index goes through setHomeCircle.
        for (int i = 0; i < mSteps.length; i++) {
            switch (mSteps[i]) {
                case "refill":
                    setHomeRefillCircle(mArcStep);
                    continue;
                default:
                    setHomeCircle(mArcStep, i);
            }
        }

        mUtils.drawHomeArc(mActivity, mArcStep);
    }

    /**
     * Loads the home_step_<step> string, clamping steps above 9 to 9, and then lets setTopTitle
     * decide whether that status text is shown.
     */
    private void setArcStepTitle(int step) {
        if (step > STEP_NAMES_LENGTH) {
            step = STEP_NAMES_LENGTH;
        }

        mStepTitle = getString(getResources().getIdentifier("home_step_" + step,"string",getPackageName()));
        setTopTitle();

    }


    /**
     * With step -1, setHomeCircle picks the plain circle for every index and setHomeRefillCircle
     * picks the plain refill circle; the arc is drawn at 0.
     */
    private void grayOutCircles() {
        for (int i = 0; i < mSteps.length; i++) {
            switch (mSteps[i]) {
                case "refill":
                    setHomeRefillCircle(-1);
                    continue;
                default:
                    setHomeCircle(-1, i);
            }
        }

        mUtils.drawHomeArc(mActivity, 0);
    }

    // set a given circle
    private void setHomeCircle(int step, int index) {
        // Resource ids come from the step name: <name>Circle and <name>Icon views, with drawables
        // chosen by state below.
        String thisStep = mSteps[index];
        int circleId = getResources().getIdentifier(thisStep + "Circle","id",getPackageName());
        int circleBg;
        int iconId = getResources().getIdentifier(thisStep + "Icon","id",getPackageName());
        int iconDrawable;

        // Current step is yellow, later steps plain, earlier steps red. Index 0 counts as passed
        // unless the step is negative, so standby is red even at step 0. Example step 5: indices 0
        // to 3 red, 5 yellow, 6 to 9 plain.
        if (index >= step && (index != 0 || step < 0)) {
            if (index == step) {
                // current value ON
                circleBg = getResources().getIdentifier("home_circle_yellow","drawable",getPackageName());
                iconDrawable = getResources().getIdentifier("ic_" + thisStep + "_yellow","drawable",getPackageName());
            } else {
                // value OFF
                circleBg = getResources().getIdentifier("home_circle","drawable",getPackageName());
                iconDrawable = getResources().getIdentifier("ic_" + thisStep,"drawable",getPackageName());
            }
        } else {
            // step already passed
            circleBg = getResources().getIdentifier("home_circle_red","drawable",getPackageName());
            iconDrawable = getResources().getIdentifier("ic_" + thisStep + "_white","drawable",getPackageName());
        }

        // getIdentifier returns 0 for a missing resource; any missing id leaves this circle
        // unchanged.
        if (circleId == 0 || circleBg == 0 || iconId == 0 || iconDrawable == 0) { return; }

        FrameLayout circle = findViewById(circleId);
        ImageView icon = findViewById(iconId);

        // API 21+ uses the themed getDrawable overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            circle.setBackground(getResources().getDrawable(circleBg, mActivity.getTheme()));
            icon.setImageDrawable(getResources().getDrawable(iconDrawable, mActivity.getTheme()));
        } else {
            circle.setBackground(getResources().getDrawable(circleBg));
            icon.setImageDrawable(getResources().getDrawable(iconDrawable));
        }

    }


    /**
     * At step 4 the refill circle is left to setRefillArcActive's blinking; above 4 it turns red
     * as passed, and otherwise plain. Example: step 5 gives red, -1 gives plain.
     */
    private void setHomeRefillCircle(int step) {
        if (step == REFILL_STEP_NUMBER) { return; }
        int circle;

        if (REFILL_STEP_NUMBER < step) {
            circle = getResources().getIdentifier("home_refill_circle_red","drawable",getPackageName());
        } else {
            circle = getResources().getIdentifier("home_refill_circle","drawable",getPackageName());
        }

        if (circle == 0) { return; }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRefillCircle.setBackground(getResources().getDrawable(circle, mActivity.getTheme()));
        } else {
            mRefillCircle.setBackground(getResources().getDrawable(circle));
        }

    }


    /**
     * Called on every blink tick. When not refilling, the arc is hidden and the circle restored
     * from mArcStep. When refilling, active shows the yellow circle with the arc at alpha 1, and
     * inactive shows the plain circle with alpha 0, so alternating calls blink both.
     */
    private void setRefillArcActive(boolean active) {
        float alpha = 0f;
        int circle;
        String stepPath = "home_refill_circle";

        if (!mRefill) {
            mRefillArc.setAlpha(0f);
            setHomeRefillCircle(mArcStep);
            return;
        }

        if (active) {
            stepPath += "_yellow";
            alpha = 1f;
        }

        circle = getResources().getIdentifier(stepPath,"drawable",getPackageName());

        if (circle == 0) { return; }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRefillCircle.setBackground(getResources().getDrawable(circle, mActivity.getTheme()));
        } else {
            mRefillCircle.setBackground(getResources().getDrawable(circle));
        }


        mRefillArc.setAlpha(alpha);
    }


    /**
     * Flags are cleared first so that only the current priority sets them. Only status priority
     * can blink (overheat or no ignition) and turn red (overheat); door is red without blinking.
     * The colour set here is reapplied by blinkItems from mTitleRed on the next tick.
     */
    private void setTopTitle() {
        mTitleRed = false;
        mTitleBlink = false;
        switch (mDisplayPriority) {
            case PRIORITY_STATUS:
                mHomeTitleText.setText(mStepTitle);
                setTopTitleColor(R.color.homeTitleNormal);

                if (mOverheat || mNoIgnition) {
                    mTitleBlink = true;
                }

                if (mOverheat) {
                    mTitleRed = true;
                }
                break;
            case PRIORITY_REFILL:
                mHomeTitleText.setText(getString(R.string.refill));
                setTopTitleColor(R.color.homeTitleNormal);
                break;
            case PRIORITY_MANUAL_MODE:
                mHomeTitleText.setText(getString(R.string.manual));
                setTopTitleColor(R.color.homeTitleNormal);
                break;
            case PRIORITY_DOOR:
                mHomeTitleText.setText(getString(R.string.door_open));
                mTitleRed = true;
                setTopTitleColor(R.color.homeTitleAlert);
                break;
        }

        setCenterImage();
    }

    private void setTopTitleColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mHomeTitleText.setTextColor(getResources().getColor(color, mActivity.getTheme()));
        } else {
            mHomeTitleText.setTextColor(getResources().getColor(color));
        }
    }


    /**
     * Panels are checked in order: motor success, then shown errors, then door, then manual, then
     * normal stages. Only the first match is made visible.
     */
    private void setCenterImage() {
        // The success string is looked up the same way motorErrorCheck adds it, so contains()
        // compares the same text.
        int errId = getResources().getIdentifier("home_error_motor_" + 7,"string",getPackageName());

        if (mMotorErrors.contains(getString(errId))) {
            mHomeMotorSuccess.setVisibility(View.VISIBLE);
            mHomeError.setVisibility(View.GONE);
            mHomeDoorOpened.setVisibility(View.GONE);
            mHomeStages.setVisibility(View.GONE);
            mPowerStagesText.setVisibility(View.GONE);
            return;
        }

        mHomeMotorSuccess.setVisibility(View.GONE);

        if (mErrorsShown) {
            mHomeError.setVisibility(View.VISIBLE);
            mHomeDoorOpened.setVisibility(View.GONE);
            mHomeStages.setVisibility(View.GONE);
            mPowerStagesText.setVisibility(View.GONE);
            return;
        }

        if (mDisplayPriority == PRIORITY_DOOR) {
            mHomeError.setVisibility(View.GONE);
            mHomeDoorOpened.setVisibility(View.VISIBLE);
            mHomeStages.setVisibility(View.GONE);
            mPowerStagesText.setVisibility(View.GONE);
            return;
        }

        if (mDisplayPriority == PRIORITY_MANUAL_MODE) {
            mHomeError.setVisibility(View.GONE);
            mHomeDoorOpened.setVisibility(View.GONE);
            mHomeStages.setVisibility(View.VISIBLE);
            // In manual mode the power text is made transparent rather than gone, and all fire
            // icons are cleared through level 0.
            mPowerStagesText.setAlpha(0f);
            setFireSelection(0);
            return;
        }

        mHomeError.setVisibility(View.GONE);
        mHomeDoorOpened.setVisibility(View.GONE);
        mHomeStages.setVisibility(View.VISIBLE);
        mPowerStagesText.setVisibility(View.VISIBLE);
        mPowerStagesText.setAlpha(1f);
    }


    /**
     * The pending cycle is removed before the flag drops, so no queued tick redraws a message.
     */
    private void hideErrorMessages() {
        mErrorMessagesHandler.removeCallbacksAndMessages(null);
        mErrorsShown = false;
        mHomeTitleText.setVisibility(View.VISIBLE);
        mErrorMessageBox.setVisibility(View.GONE);
        mErrorMessageText.setText("");
        setCenterImage();
    }


    private void showErrorMessages() {
        // cycleErrors moves this to 0, so the first message stays for a whole duration.
        mCurrentError = -1;
        mErrorMessagesHandler.removeCallbacksAndMessages(null);

        // An empty list falls back to hiding so the title comes back.
        if (mErrors.size() < 1) {
            hideErrorMessages();
            return;
        }

        mErrorsShown = true;
        mHomeTitleText.setVisibility(View.GONE);
        mErrorMessageBox.setVisibility(View.VISIBLE);
        mErrorMessageText.setText(mErrors.get(0));
        setCenterImage();

        if (mErrors.size() >= 1) {
            cycleErrors();
        }
    }

    /**
     * Advances one message and reposts itself every 5000 ms, wrapping at the end; with 3 errors it
     * shows 0, 1, 2, 0 and so on. It reads mErrors live, so updated lists appear on the next tick
     * without a restart.
     */
    private void cycleErrors() {
        if (!mErrorsShown) { return; }

        mCurrentError++;

        if (mCurrentError >= mErrors.size()) {
            mCurrentError = 0;
        }

        mErrorMessageText.setText(mErrors.get(mCurrentError));
        mErrorMessagesHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cycleErrors();
            }
        }, ERROR_SHOWN_DURATION);
    }

    // handle fire icon clicks
    private void setFireControls() {
        // One listener is shared by all three icons, so any tap steps the level 1, 2, 3, 1
        // regardless of which icon was hit. Example: from 0 it goes to 1; from 3 it goes to 4 and
        // resets to 1. The level is written to the stove before the icons update locally.
        View.OnClickListener fireClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disable fire changes if in manual mode
                if (mManualMode) { return; }
                mCurrFireSelection++;
                if (mCurrFireSelection < 1 || mCurrFireSelection > mMaxFireSelection) { mCurrFireSelection = 1; }
                globalAssistant.writeData(mPowerProperty, mCurrFireSelection);
                setFireSelection(mCurrFireSelection);
            }
        };
        mLeftFire.setOnClickListener(fireClickListener);
        mCenterFire.setOnClickListener(fireClickListener);
        mRightFire.setOnClickListener(fireClickListener);
    }

    /**
     * Manual mode forces 0 (no fire lit); any other value outside 0 to 3 becomes 1, for example 5
     * becomes 1.
     */
    private void setFireSelection(int val) {
        // if changed controller mode to manual, disable fire change and set fire to 0
        if (mManualMode) {
            val = 0;
        }

        if (val < 0 || val > mMaxFireSelection) {
            val = 1;
        }

        mCurrFireSelection = val;

        int white = getResources().getIdentifier("ic_fire","drawable",getPackageName());
        int red = getResources().getIdentifier("ic_fire_red","drawable",getPackageName());

        int left;
        int center;
        int right;

        // Views are re-looked up before drawing rather than relying on the fields set in onCreate.
        mLeftFire = findViewById(R.id.leftFire);
        mCenterFire = findViewById(R.id.centerFire);
        mRightFire = findViewById(R.id.rightFire);

        // Exactly the selected icon turns red; with 0 all three stay white.
        left = val == 1 ? red : white;
        center = val == 2 ? red : white;
        right = val == 3 ? red : white;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLeftFire.setImageDrawable(getResources().getDrawable(left, mActivity.getTheme()));
            mCenterFire.setImageDrawable(getResources().getDrawable(center, mActivity.getTheme()));
            mRightFire.setImageDrawable(getResources().getDrawable(right, mActivity.getTheme()));
        } else {
            mLeftFire.setImageDrawable(getResources().getDrawable(left));
            mCenterFire.setImageDrawable(getResources().getDrawable(center));
            mRightFire.setImageDrawable(getResources().getDrawable(right));
        }
    }


    /**
     * Scans only while there is no bonded device. On failure it restarts the scan, and at scan end
     * it rechecks, which can schedule another scan after RESCAN_WAIT. This loops until a bonded
     * device appears or onPause clears the handlers.
     */
    public void scanForDevices() {
        if (mDevice == null || mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            globalAssistant.setOnScanCallback(new OnScanCallback() {
                @Override
                public void onDeviceConnected() {}

                @Override
                public void onScanItem(BluetoothDevice bluetoothDevice, boolean inList, boolean bonded) {}

                @Override
                public void onScanFailed() {
                    globalAssistant.scanLeDevice(true);
                }

                @Override
                public void onScanEnd() {
                    checkNoDeviceError();
                }
            });
            globalAssistant.scanLeDevice(true);
        }
    }

    // check no device and show error if no bonded device
    private void checkNoDeviceError() {
        // Re-reads the device, since a scan may have changed it.
        mDevice = globalAssistant.getDevice();
        if (mDevice == null || mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Without a bonded device, cached values and all error lists are dropped so only the
            // no-device message shows.
            globalAssistant.clearCachedValues();
            clearErrors();
            mErrors.add(getString(R.string.no_device_title));
            showErrorMessages();

            mNextScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanForDevices();
                }
            }, RESCAN_WAIT);

        } else {
            // With a bonded device, clearing the lists and zeroing the stored values lets the next
            // readings rebuild errors from scratch.
            clearErrors();
            mMainErrorsValue = 0;
            mMotorErrorsValue = 0;
            hideErrorMessages();
        }
    }


    /**
     * Ignores intents lacking either extra; a missing int value reads as 0. Unknown keys fall
     * through the switch.
     */
    private void dataReceived(Intent intent) {
        if (!intent.hasExtra("value") || !intent.hasExtra("propertyKey")) { return; }
        String key = intent.getStringExtra("propertyKey");
        int value = intent.getIntExtra("value", 0);

        switch (key) {
            // Each flag handler recomputes priority before redrawing the title, and greys the arc
            // only when its own state now has top priority.
            case "_bDoorOpen":
                mDoorOpen = value == 1;
                setMainPriority();
                setTopTitle();
                if (mDisplayPriority == PRIORITY_DOOR) {
                    setArcStep(-1);
                }
                break;
            case "cRefillStatus":
                mRefill = value == 1;
                setMainPriority();
                setTopTitle();
                // Refill draws the arc at step 4 only when no higher priority (door or manual) is
                // active.
                if (mDisplayPriority == PRIORITY_REFILL) {
                    setArcStep(REFILL_STEP_NUMBER);
                }
                break;
            case "cAirSliderInitialized":
                mAirSliderInitialized = value == 1;
                if (!mAirSliderInitialized) {
                    updateTextValue(mAirSliderText, "- - -");
                }
                break;
            case "cAirSliderAutoManual":
                mManualMode = value == 1;
                mHandIcon.setVisibility(mManualMode ? View.VISIBLE : View.GONE);
                setMainPriority();
                setTopTitle();
                if (mDisplayPriority == PRIORITY_MANUAL_MODE) {
                    setArcStep(-1);
                }
                break;
            case "cAirSlider":
                int icon = R.drawable.ic_air_slider_0;
                // Without initialization the icon stays at level 0 and the text keeps its dashes.
                // Thresholds: 70 and above gives 3, 35 to 69 gives 2, below that 1; for example 50
                // gives level 2.
                if (mAirSliderInitialized) {
                    updateTextValue(mAirSliderText, value + "");
                    if (value >= 70) {
                        icon = R.drawable.ic_air_slider_3;
                    } else if (value >= 35) {
                        icon = R.drawable.ic_air_slider_2;
                    } else {
                        icon = R.drawable.ic_air_slider_1;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mAirSliderIcon.setImageDrawable(getResources().getDrawable(icon, mActivity.getTheme()));
                } else {
                    mAirSliderIcon.setImageDrawable(getResources().getDrawable(icon));
                }
                break;
            // Controller steps skip the refill slot in mSteps. While refilling the step is forced
            // to 4; otherwise raw values of 4 and up shift by one, so raw 4 gives 5 (glowing), raw
            // 6 gives 7 (no_ignition) and raw 7 gives 8 (overheat).
            case "cControllerStatus":
                if (mRefill) {
                    value = REFILL_STEP_NUMBER;
                } else {
                    if (value >= REFILL_STEP_NUMBER) {
                        // offset awaiting refill step
                        value++;
                    }
                }

                mOverheat = value == OVERHEAT_STEP_NUMBER;
                mNoIgnition = value == NO_IGNITION_STEP_NUMBER;

                // The arc follows the controller only when no door, manual or overheat state is
                // shown. On overheat only the title changes (red and blinking via setTopTitle),
                // and the arc keeps its previous drawing.
                if (!mManualMode && !mDoorOpen && !mOverheat) {
                    setArcStep(value);
                }

                if (mOverheat) {
                    setArcStepTitle(value);
                }

                break;
            case "cMotorError":
                motorErrorCheck(value);
                break;
            case "cSensorError":
                errorCheck(value);
                break;
            case "cAmbientTemp":
                if (mAmbientTempInitialized) {
                    updateTextValue(mCurrentTempText, value + "");
                }
                break;
            case "vTcTemp1":
                if (mTcTempInitialized) {
                    updateTextValue(mExhaustTempText, value + "");
                }
                break;
            case "cPowerIcon":
                setFireSelection(value);
                break;
        }

        // Runs after any broadcast that has both extras, even one with an unhandled key.
        if (!mTestSet) {
            mTestSet = true;
            globalAssistant.writeData(mTestProperty, 0);
        }

    }

    // handle incoming data and pass to appropriate handler
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // onReceive runs on the main thread, so dataReceived can touch views directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };
    /**
     * Built in onCreate and used for each registration in onResume.
     */
    private IntentFilter mGattIntentFilter;



    // set main display priority based on various property values
    // doorStatus > manual mode > refill > controller status
    private void setMainPriority() {
        // Every flag handler calls this before setTopTitle, so the title and centre image always
        // use the updated priority.
        if (mDoorOpen) {
            mDisplayPriority = PRIORITY_DOOR;
            return;
        }
        if (mManualMode) {
            mDisplayPriority = PRIORITY_MANUAL_MODE;
            return;
        }
        if (mRefill) {
            mDisplayPriority = PRIORITY_REFILL;
            return;
        }

        mDisplayPriority = PRIORITY_STATUS;
    }


    // blink home title text as well as refill arc if needed
    private void blinkItems() {
        // Runs every 250 ms from onResume until onPause clears mBlinkHandler. The title alpha
        // flips only while mTitleBlink is set and otherwise is forced to 1. The refill arc is
        // switched on when it is currently hidden, so each tick inverts it.
        float titleAlpha = 1f;
        int titleCol = R.color.homeTitleNormal;
        boolean refillOn = mRefill && mRefillArc.getAlpha() <= 0f;

        if (mTitleBlink && mHomeTitleText.getAlpha() > 0f) {
            titleAlpha = 0f;
        } else {
            titleAlpha = 1f;
        }

        if (mTitleRed) {
            titleCol = R.color.homeTitleAlert;
        }

        setRefillArcActive(refillOn);
        mHomeTitleText.setAlpha(titleAlpha);
        setTopTitleColor(titleCol);

        mBlinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                blinkItems();
            }
        }, BLINK_TIME);
    }

    // update motor errors from passed error value
    private void motorErrorCheck(int val) {
        // The loop reads indices 15 down to 0, so the bits array must hold at least 16 entries.
        boolean[] motorErrorBits =  mUtils.getBitsArray(val);
        int errId;

        // update full motor int value
        if (val != mMotorErrorsValue) {
            // Lists are rebuilt only when the raw value changes, highest bit first. Bit 7 is
            // skipped because it signals success, not an error.
            mMotorErrors.clear();

            for (int i = 15; i >= 0; i--) {
                if (motorErrorBits[i]) {
                    // id of error string is home_error_motor_<bit number>
                    errId = getResources().getIdentifier("home_error_motor_" + i,"string",getPackageName());

                    if (errId <= 0 || i == 7) { continue; }

                    mMotorErrors.add(getString(errId));
                }
            }

            mMotorErrorsValue = val;
            updateErrors();
        }

        // The success message is added on a rising edge of bit 7 and stays until the next motor
        // reading, which takes the else branch and removes it. Example: readings 0, then 128, then
        // 128 add and then remove it. A rebuild for a changed value also clears it.
        if (motorErrorBits.length > 7) {
            if (!mOldMotorSuccess && !mShouldDisplayMotorSuccess && motorErrorBits[7]) {
                mShouldDisplayMotorSuccess = true;
                errId = getResources().getIdentifier("home_error_motor_" + 7,"string",getPackageName());
                mMotorErrors.add(getString(errId));
                updateErrors();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mShouldDisplayMotorSuccess = false;
                    }
                }, ERROR_SHOWN_DURATION);
            } else {
                String successErr = getString(getResources().getIdentifier("home_error_motor_" + 7,"string",getPackageName()));

                if (mMotorErrors.contains(successErr)) {
                    mMotorErrors.remove(successErr);
                    updateErrors();
                }
            }

            mOldMotorSuccess = motorErrorBits[7];
        }
    }


    // update all main sensor error values
    private void errorCheck(int val) {
        // Same bitfield handling as motor errors, but bits in DISABLED_ERRORS are skipped.
        // Example: val 16 sets only bit 4, adds home_error_4 and, below, blanks the ambient
        // temperature.
        boolean[] errorBits = mUtils.getBitsArray(val);
        int errId;

        // update full error int value
        if (val != mMainErrorsValue) {
            mMainErrors.clear();

            for (int i=15; i >= 0; i--) {
                // if this error bit is off, continue (no error)
                if (!errorBits[i]) { continue; }

                // if this error is disabled, continue
                if (DISABLED_ERRORS.contains(i)) { continue; }

                // id of error string is home_error_<bit number>
                errId = getResources().getIdentifier("home_error_" + i,"string",getPackageName());

                if (errId <= 0) { continue; }
                mMainErrors.add(getString(errId));
            }

            mMainErrorsValue = val;
            updateErrors();
        }

        // set ambient temp display flag
        if (errorBits[4] || errorBits[12]) {
            mAmbientTempInitialized = false;
            updateTextValue(mCurrentTempText, "- - -");
        } else {
            mAmbientTempInitialized = true;
        }

        // set tc temp display flag
        if (errorBits[3] || errorBits[11] || errorBits[14]) {
            mTcTempInitialized = false;
            updateTextValue(mExhaustTempText, "- - -");
        } else {
            mTcTempInitialized = true;
        }
    }


    // concat main and motor errors and show if needed
    private void updateErrors() {
        // Main errors come before motor errors. The box is shown only on a change from none to
        // some and hidden on a change from some to none; when already shown, the running cycle
        // picks up the new list.
        mErrors.clear();
        mErrors.addAll(mMainErrors);
        mErrors.addAll(mMotorErrors);

        if (mErrors.size() > 0 && !mErrorsShown) {
            showErrorMessages();
        }

        if (mErrors.size() < 1 && mErrorsShown) {
            hideErrorMessages();
        }
    }

    /**
     * Only the lists are cleared; the stored raw values stay, so callers reset those themselves
     * when a rebuild is needed.
     */
    private void clearErrors() {
        mErrors.clear();
        mMainErrors.clear();
        mMotorErrors.clear();
    }



}
