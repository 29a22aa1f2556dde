/*
 * Shows the Bluetooth devices found by a scan that runs through the app-wide GlobalAssistant, and
 * lets the user connect to or disconnect from one by tapping its row. startScan checks that
 * Bluetooth and the permissions are in place, clears the list, adds the connected bonded device
 * first, then asks GlobalAssistant to scan. Results come back through the OnScanCallback built in
 * initializeScanCallback, which filters them and adds one row per address. The callback is
 * registered on create and resume, and on pause it is removed and the scan is stopped. A rescan is
 * posted on mHandler after RESCAN_WAIT_TIME following a disconnect tap or a connect event.
 */
package com.jallera.schiedel.ui.devices;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallera.schiedel.R;
import com.jallera.schiedel.ble.OnScanCallback;
import com.jallera.schiedel.models.ListItem;
import com.jallera.schiedel.utils.GlobalAssistant;
import com.jallera.schiedel.utils.ListAdapter;
import com.jallera.schiedel.utils.OnListClickListener;
import com.jallera.schiedel.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Activity for the scan page
public class DevicesScanActivity extends AppCompatActivity {

    /**
     * Request code for the system dialog that asks to turn Bluetooth on; onActivityResult only
     * handles PIN_REQUEST_CODE, so enabling Bluetooth there does not restart the scan by itself.
     */
    private static final int REQUEST_ENABLE_BT = 101;
    /**
     * Request code checked in onActivityResult, which expects the extras "device" and "pin" in the
     * returned intent.
     */
    private static final int PIN_REQUEST_CODE = 9100;

    // Time to wait before rescanning automatically
    private static final int RESCAN_WAIT_TIME = 2000;

    // Global Assistant instance
    private GlobalAssistant globalAssistant;

    // Handler
    private Handler mHandler;

    // Utils instance
    private Utils mUtils;

    // List adapter of the list
    private ListAdapter mListAdapter;

    // Recycler view of the list
    private RecyclerView mRecyclerView;

    // Items of the list
    private List<ListItem> mListItems = new ArrayList<>();
    /**
     * Index of the rows by device address, so an address appears only once per scan; startScan
     * clears it together with mListItems.
     */
    private HashMap<String,ListItem> mHashListItems = new HashMap<>();

    // Callback for the scan progression
    private OnScanCallback mScanCallback;

    // Component of the page
    private TextView scanText;

    // Flag for the scan status
    private boolean mScanning = false;

    // Devices whose name contains one of these are hidden from the list
    private ArrayList<String> filteredNames = new ArrayList<String>(Arrays.asList("laird"));
    /**
     * Held so the row click listeners can show toasts with this activity as context.
     */
    private Activity mActivity;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list);

        // The cast requires the application class to be GlobalAssistant, which holds the scan,
        // connection and callback state shared across pages.
        globalAssistant = (GlobalAssistant) getApplicationContext();

        mHandler = new Handler();
        mUtils = new Utils();

        // Controller to show the items in the list
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        mActivity = this;
        // Initialize the list
        mRecyclerView = findViewById(R.id.recyclerView);
        // The adapter is given mListItems itself, so changing that list and then calling
        // notifyDataSetChanged is what updates the screen.
        mListAdapter = new ListAdapter(getApplicationContext(), mListItems);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        scanText = findViewById(R.id.actionText);
        scanText.setText(R.string.search);
        // The same text acts as a toggle: it stops a running scan or starts a new one, depending
        // on mScanning.
        scanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScanning) stopScan();
                else startScan();
            }
        });
        scanText.setVisibility(View.VISIBLE);

        // setTexts resizes scanText, so it must run after scanText is looked up above.
        setTexts();
        // The callback has to exist before setScanListener passes it to GlobalAssistant.
        initializeScanCallback();

        // Set this class as the listener for the back button and the navbar menu clicks
        mUtils.setBackListener(this);
        mUtils.setMenuClickListeners(this);

        // Set the scan callback at the Global Assistant
        setScanListener();

        startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the scan and unregistering the callback keeps results from reaching this page
        // in the background; onResume registers it again, but only startScan begins a new scan.
        globalAssistant.setActiveActivity(this);
        globalAssistant.scanLeDevice(false);
        globalAssistant.removeOnScanCallback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rescan still waiting after a connect or disconnect does not start once the page is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume(){
        super.onResume();
        globalAssistant.setActiveActivity(this);
        setScanListener();
    }

    // Function for setting the text
    private void setTexts() {

        TextView titleText      = findViewById(R.id.titleText);
        TextView subtitleText   = findViewById(R.id.subtitleText);
        LinearLayout subtitleLayout = findViewById(R.id.subtitleLayout);

        // The weights 0.6 and 0.31 split the header row between the title and the scan toggle.
        titleText.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));
        scanText.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.31f));

        titleText.setText(R.string.devices);
        subtitleText.setText(R.string.devices_list);

        subtitleLayout.setVisibility(View.VISIBLE);
    }

    // Function to set up a list item and add it to the list
    private ListItem setDeviceListItem(BluetoothDevice device, boolean isConnected, boolean isBonded) {

        // The row label and the tap handler use isConnected and isBonded as they were when the row
        // was built, not the current state.
        ListItem listItem = new ListItem(ListItem.DESCRIPTION_ITEM);
        listItem.setMainText(getDeviceName(device));
        listItem.setDescription(getString(isConnected?R.string.disconnect:R.string.connect));

        listItem.setOnListClickListener(new OnListClickListener() {
            @Override
            public void onClick(ListItem parent) {
                // Only the disconnect branch schedules a rescan here; after a connect, the rescan
                // comes from onDeviceConnected.
                stopScan();

                if (isConnected) {
                    globalAssistant.disconnectDevice(device);
                    Toast.makeText(mActivity, getString(R.string.disconnecting_device), Toast.LENGTH_SHORT).show();

                    mHandler.postDelayed(new Runnable() {
                        public void run() { startScan(); }
                    }, RESCAN_WAIT_TIME);

                } else {
                    // Both branches connect with a null pin; the bonded case only adds a toast.
                    if (isBonded){
                        globalAssistant.connectDevice(device, null);
                        Toast.makeText(mActivity, getString(R.string.connecting_device), Toast.LENGTH_SHORT).show();
                    } else {
                        globalAssistant.connectDevice(device, null);
                    }
                }
            }
        });

        // The row is appended here and also returned, so the caller can index it by address.
        mListItems.add(listItem);
        mListAdapter.notifyDataSetChanged();

        return listItem;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Connects with the PIN typed on the PIN page, using the device and pin extras that its
        // save step puts in the result.
        if (requestCode == PIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            globalAssistant.connectDevice(data.getParcelableExtra("device"), data.getStringExtra("pin"));
        }
    }

    private void initializeScanCallback() {
        mScanCallback = new OnScanCallback() {
            @Override
            public void onScanItem(final BluetoothDevice device, boolean isConnected, boolean isBonded) {
                // If the item doesn't exists and doesn't have null string
                if (device == null) return;
                // Devices with a null or empty name are skipped, so they never appear in the list.
                if (device.getName() == null) return;
                if (device.getName().equals("")) return;

                String deviceName = getDeviceName(device);

                // FILTERING DEVICES

                Log.d("Scanned device", deviceName);

                boolean allowed = true;

                // Matching is case-insensitive only because the filter words are lowercase; e.g.
                // "Laird Module" lowercases to "laird module", which contains "laird", so the
                // device is hidden.
                for (String filteredName : filteredNames) {
                    if (deviceName.toLowerCase().contains(filteredName)) {
                        allowed = false;
                    }
                }

                if (!allowed) return;

                String address = device.getAddress();
                // The first report for an address wins; later reports in the same scan are
                // ignored, even with a changed connected state, until startScan clears the map.
                if (mHashListItems.get(address) != null) return;
                mHashListItems.put(address, setDeviceListItem(device, isConnected, isBonded));
            }

            @Override
            public void onDeviceConnected() {
                // Once a device is connected, wait the minimum wait time and rescan
                mHandler.postDelayed(new Runnable() {
                    public void run() { startScan(); }
                }, RESCAN_WAIT_TIME);
            }

            @Override
            public void onScanEnd() {
                // Update status of the scan
                mScanning =false;
                // Only the scan flag and label are reset here; the rows found so far stay.
                scanText.setText(R.string.search);
            }

            @Override
            public void onScanFailed() {
                mScanning =false;
                scanText.setText(R.string.search);
            }
        };
    }

    @SuppressLint("MissingPermission")
    private String getDeviceName(BluetoothDevice device) {

        // Starts from the advertised name and, when getAliasName can be found and called by
        // reflection, replaces it with the alias; if the lookup or the call fails, the stack trace
        // is printed and the plain name is kept.
        String name = device.getName();
        try {
            Method method = device.getClass().getMethod("getAliasName");

            if (method != null) {
                name = (String) method.invoke(device);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        try {
            // One specific advertised name, compared case-insensitively, is shown under a
            // different display name; the catch covers a name that came back null from the alias
            // call.
            if (name.toLowerCase().equals("s-thermatik neo")) {
                name = "INflame! GRANDE";
            }
        } catch (Exception e) {
            Log.d("Exception", "Exception: " + e.getLocalizedMessage());
        }

        return name;
    }

    // Send the scan callback to the Global Assistant
    private void setScanListener(){
        globalAssistant.setOnScanCallback(mScanCallback);
    }

    private void stopScan() {
        // The flag and label are reset at once rather than waiting for onScanEnd.
        mScanning =false;
        scanText.setText(R.string.search);
        globalAssistant.scanLeDevice(false);
    }

    // Check the requirements to start the scan and update the status of the scan
    private void startScan(){

        // If Bluetooth is missing or off, the enable dialog is started but the method keeps going
        // to the permission checks.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // is 0 only when every checked permission is granted; e.g. one denied gives -1 and the
        // scan does not start.
        int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionCheck += checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

        permissionCheck += checkSelfPermission(Manifest.permission.BLUETOOTH);
        permissionCheck += checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);

        // The scan and connect permissions exist only from Android 12 (API 31), so they are
        // checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionCheck += checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            permissionCheck += checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (permissionCheck != 0) {
            Toast.makeText(this, getString(R.string.no_ble_title), Toast.LENGTH_LONG).show();
            return;
        }

        //Start scanning the devices
        mScanning = true;

        // Old rows are dropped so that each scan rebuilds the list from scratch.
        mListItems.clear();
        mHashListItems.clear();
        mListAdapter.notifyDataSetChanged();

        // Runs after the clear so that the connected device becomes the first row, ahead of any
        // scan result.
        checkConnectedDevice();

        scanText.setText(R.string.searching);
        globalAssistant.scanLeDevice(true, false);
    }

    @SuppressLint("MissingPermission")
    private void checkConnectedDevice() {
        BluetoothDevice device = globalAssistant.getDevice();
        if (device == null) return;

        int bondState = device.getBondState();
        String address = device.getAddress();

        boolean isDeviceConnected = globalAssistant.checkDeviceConnected(device);

        // Only a device that is both bonded and reported connected gets a row here, labeled as a
        // disconnect row.
        if (bondState == BluetoothDevice.BOND_BONDED && isDeviceConnected && mHashListItems.get(address) == null) {
            mHashListItems.put(device.getAddress(), setDeviceListItem(device, true, true));
        }
    }
}
