package com.jallera.schiedel.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.ble.OnScanCallback;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for proper showing of splash screen
 */
public class SplashActivity extends AppCompatActivity {

    // request code for enabling bluetooth
    private static final int REQUEST_ENABLE_BT = 101;
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored there.
     */
    private static final int ACTION_REQUEST_MULTIPLE_PERMISSION = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 102;
    private GlobalAssistant globalAssistant;
    // key to this property will be the last one we subscribe
    private static final String LAST_PROPERTY = "_RelayFunct3";
    // property written once when the first data arrives
    private static final String TEST_PROPERTY = "cTest";
    /**
     * With 30 degrees every 100 ms the loader makes one full turn in 12 steps, about 1.2 seconds.
     */
    private static final float ROTATE_ANGLE = 30;
    private static final int ROTATE_TIME = 100;
    /**
     * Both flags start true and are cleared only by checkPermissions; onPermissionDataUpdate
     * proceeds only when both are true again.
     */
    private boolean mBluetoothPermission = true;
    private boolean mLocationPermission = true;
    /**
     * Not reset in onPause, so the test write happens at most once per activity instance.
     */
    private boolean mTestSet = false;
    private Handler mHandler;
    private float mCurrAngle = 0;
    private BluetoothAdapter mBluetoothAdapter;
    private Activity mActivity;
    private IntentFilter mGattIntentFilter;
    private BluetoothDevice mDevice;
    private ImageView mLoader;
    private BLEProperty mTestProperty;
    // list of properties we will need for Splash activity
    private static final String[] PROPERTIES = {
            "cMotorError",
            "cSensorError",
            "cAirSliderInitialized",
            "cPowerIcon",
            "cAdvancedPassword",
            "cAmbientTemp",
            "vTcTemp1",
            "cRefillStatus",
            "cAirSliderAutoManual",
            "_bDoorOpen",
            "cControllerStatus",
            "cAirSlider",
            "_RelayFunct1",
            "_RelayFunct2",
            "_RelayFunct3"
    };

    /**
     * First method called when creating an activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        globalAssistant = (GlobalAssistant) getApplicationContext();
        // initialize handler that will rotate our loader
        mHandler = new Handler();
        // cache activity context
        mActivity = this;
        // fetch test property
        mTestProperty = new BLEProperties().getProperty(TEST_PROPERTY);
        // define intent filtering
        mGattIntentFilter = new IntentFilter("com.jallera.schiedel.ACTION_DATA_AVAILABLE");
        // get instance to image view with animation in it
        mLoader = findViewById(R.id.loadingImage);
        // set language
        new Utils().setDefaultLocale(this);
    }

    /**
     * callback when activity pauses
     * Stop BLE scan and property fetching
     * Unregister receivers.
     * Cleanup handler
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning and polling so no scan or property callbacks reach this screen while it
        // is paused.
        globalAssistant.scanLeDevice(false);
        globalAssistant.removeOnScanCallback();
        globalAssistant.stopGettingProperties();
        // Pairs with the registration in onResume; each pause must follow exactly one
        // registration.
        unregisterReceiver(mGattUpdateReceiver);
        // Ends the self-rescheduling rotateLoader loop. Without this, each onResume would start
        // another loop and the loader would spin faster.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Callback when activity resumes
     * Register receivers.
     * Start animating loader.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // May launch the enable-Bluetooth dialog or a permission request. Their results arrive
        // later through onActivityResult and onRequestPermissionsResult.
        checkPermissions();
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, mGattIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // start communicating
        startCommunication();
        globalAssistant.setActiveActivity(this);
        rotateLoader();
    }

    /**
     * callback when back button was pressed
     * Close connection to device
     */
    @Override
    public void onBackPressed() {
        // Closes the device connection before the default handling finishes the activity.
        globalAssistant.closeConnection(mDevice);
        super.onBackPressed();
    }

    /**
     * rotates image view which is loader around its axis
     */
    private void rotateLoader() {
        // calculate next angle
        mCurrAngle += ROTATE_ANGLE;
        // check if full rotation is achieved
        if(mCurrAngle > 360) {
            // Keeps the angle in (0, 360]. For example, 360 + 30 = 390 wraps to 30.
            mCurrAngle -= 360;
        }
        // rotate image view
        mLoader.setRotation(mCurrAngle);
        // call this method again so new rotation will be calculated
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reposts itself every ROTATE_TIME. Only removeCallbacksAndMessages in onPause
                // stops it.
                rotateLoader();
            }
        }, ROTATE_TIME);
    }

    /**
     * Start communication with device.
     * Set properties which we will be communicating with.
     */
    private void startCommunication() {
        globalAssistant.setCurrentProperties(PROPERTIES);
        globalAssistant.startGettingProperties();
    }

    /**
     * Check is necessary permissions are granted.
     * Call methods which will handle both cases
     */
    private void checkPermissions() {
        // check is BLE is supported
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT).show();
            openHomeActivity();
            return;
        }

        // fetch bluetooth adapter
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null when the hardware has no Bluetooth; the check below covers
        // that case.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // check is BLE is enabled and ask to turn it on
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // intent to pop up dialog where user can turn Bluetooth on
            mBluetoothPermission = false;
            // The answer arrives in onActivityResult under REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // check state of every permission
        int locationPermissionFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermissionCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int blePermissionConn = checkSelfPermission(Manifest.permission.BLUETOOTH);
        int blePermissionAdmin = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
        // Left at 0, which equals PERMISSION_GRANTED, so below Android 12 these two add nothing to
        // the sum.
        int blePermissionScan = PackageManager.PERMISSION_GRANTED;
        int blePermissionConnect = PackageManager.PERMISSION_GRANTED;
        // add additional permissions if OS version is new enough
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            blePermissionScan = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            blePermissionConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // sum value of every permission
        int sum = locationPermissionFine + locationPermissionCoarse + blePermissionConn + blePermissionAdmin + blePermissionConnect + blePermissionScan;

        // list of permissions that needs to be requested
        List<String> permissions = new ArrayList<>();
        // add permissions independent of OS version
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.BLUETOOTH);
        permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        // When anything is missing, all listed permissions are requested again, including ones
        // already granted.
        if(sum != 0) {
            mLocationPermission = false;
            // if android 12 and above
            // check BLE permissions
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }

            // ask user for permission
            requestPermissions(permissions.toArray(new String[0]), ACTION_REQUEST_MULTIPLE_PERMISSION);
        }
        // Runs on every call but does nothing while a request is pending, because its flag is
        // false. The result callbacks call it again.
        onPermissionDataUpdate();
    }

    /**
     * callback triggered when permission data is fetched
     */
    private void onPermissionDataUpdate() {
        // check are all permissions set
        if (mBluetoothPermission && mLocationPermission) {
            // get current instance of the device in case it is already connected to bluetooth
            mDevice = globalAssistant.getDevice();
            // A missing extra defaults to 1 and leads to scanning. A value below 1 skips scanning
            // and only checks for a bonded device.
            if (getIntent().getIntExtra("connectStatus", 1) < 1) {
                checkNoDeviceError();
            } else {
                scanForDevices();
            }
        }
    }

    /**
     * make BLE scan for near devices if no bonded device is present
     */
    public void scanForDevices() {
        // Scans only when there is no device or the known device is not bonded.
        if(mDevice == null || mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            globalAssistant.setOnScanCallback(new OnScanCallback() {

                @Override
                public void onDeviceConnected() {
                    // nothing to do here
                }

                @Override
                public void onScanItem(BluetoothDevice device, boolean deviceConnected, boolean approve) {
                    // nothing to do here
                }

                @Override
                public void onScanEnd() {
                    // At scan end, no bonded device means the app moves on to HomeActivity.
                    checkNoDeviceError();
                }

                @Override
                public void onScanFailed() {
                    // A failed scan starts a new one straight away, with no retry limit.
                    globalAssistant.scanLeDevice(true);
                }
            });
            globalAssistant.scanLeDevice(true);
        }
    }

    /**
     * check if device is bonded or not
     * if not open home activity
     */
    private void checkNoDeviceError() {
        // check is user already selected bluetooth
        mDevice = globalAssistant.getDevice();
        if(mDevice == null ||
            mDevice.getBondState() != BluetoothDevice.BOND_BONDED)
        {
            openHomeActivity();
        }
    }

    /**
     * callback triggered after user action on dialog to grant permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == ACTION_REQUEST_MULTIPLE_PERMISSION) {
            int sum = 0;
            // Each denied entry adds -1. An empty array sums to 0 and is treated as all granted.
            for (int i: grantResults) {
                sum += i;
            }
            // all permissions must be granted
            if(sum == 0) { // good to go
                mLocationPermission = true;
                onPermissionDataUpdate();
            } else {
                Toast.makeText(this, getString(R.string.no_ble_title), Toast.LENGTH_SHORT).show();
                openHomeActivity();
            }
        }
    }

    /**
     * callback triggered after user answered the request to enable bluetooth.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == RESULT_OK) {
                mBluetoothPermission = true;
                onPermissionDataUpdate();
            } else {
                Toast.makeText(this, getString(R.string.no_ble_title), Toast.LENGTH_SHORT).show();
                openHomeActivity();
            }
        }
    }

    /**
     * Receiver for arrived data from BLE
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataReceived(intent);
        }
    };

    /**
     * callback when message from BLE is received
     */
    private void dataReceived(Intent intent) {
        if(intent.hasExtra("value") && intent.hasExtra("propertyKey")) {
            String key = intent.getStringExtra("propertyKey");
            // The first value of any key triggers a single write of 0 to the test property.
            if(!mTestSet) {
                mTestSet = true;
                globalAssistant.writeData(mTestProperty, 0);
            }
            // LAST_PROPERTY equals the final entry of PROPERTIES. Its arrival moves on to
            // HomeActivity, so the two must stay in step.
            if(key.equals(LAST_PROPERTY)) {
                openHomeActivity();
            }
        }
    }

    /**
     * Open HomeActivity
     */
    private void openHomeActivity() {
        // The splash activity leaves the back stack, so Back from Home leaves the app.
        startActivity(new Intent(mActivity, HomeActivity.class));
        finish();
    }
}
