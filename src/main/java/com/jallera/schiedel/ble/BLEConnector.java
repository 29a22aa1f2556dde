/*
 * Keeps one Bluetooth LE connection to the stove and runs a single request loop on the main
 * thread. scanLeDevice finds devices and may hand a bonded one to connectDevice. The GATT
 * callbacks then go through service discovery and the notification descriptor write, and only
 * onNotificationsOn sets mDevice, which is what lets sendNext start. sendNext sends one request at
 * a time, writes first and then reads in a round robin over mReadQueue, and mBusy holds the next
 * request back until onWriteDone, onAnswer or mAnswerTimeout frees it. Every stack callback is
 * posted through mHandler, so all state is touched on the main thread only.
 */
package com.jallera.schiedel.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jallera.schiedel.ui.devices.PinActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Finds the stove over Bluetooth LE, connects to it and polls the registers the screen in front
 * asks for, one request at a time. Every answer is cached and broadcast with the action
 * ACTION_DATA_AVAILABLE and the extras "propertyKey" and "value".
 *
 * On the wire a register's address is the two bytes of BLEProperty.getAddress() in that order,
 * values are little-endian, and a type code's high nibble says signed (2) or unsigned (1) while its
 * low nibble gives the width in bytes. A read writes address and type to ALIN_ADDRESS_UUID and the
 * stove answers on ALIN_DATA_UUID with address and value; a write sends address, type and value to
 * ALIN_DATA_UUID.
 */
@SuppressLint("MissingPermission")
public class BLEConnector {

    private static final String ACTION_DATA_AVAILABLE = "com.jallera.schiedel.ACTION_DATA_AVAILABLE";
    // same request code as DevicesScanActivity's, which hands the typed PIN back
    private static final int PIN_REQUEST_CODE = 9100;
    /**
     * Milliseconds a scan runs before mScanTimeout ends it.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Milliseconds a read waits for its answer; mAnswerTimeout then drops it, so a register that
     * is never answered costs this much on every round.
     */
    private static final long ANSWER_TIMEOUT = 1000;
    /**
     * Type code for raw reads: high nibble 1 is unsigned and low nibble 2 is two bytes.
     */
    private static final int RAW_TYPE = 0x12;
    /**
     * Value of a type code's high nibble that makes decode sign-extend.
     */
    private static final int SIGNED = 2;
    /**
     * The descriptor on the data characteristic that gets ENABLE_NOTIFICATION_VALUE; the callback
     * for that write is what marks the connection ready.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * Main-thread handler: the timeouts and every posted stack callback run here, so the fields
     * below are read and written on that one thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BLEProperties mBLEProperties = new BLEProperties();
    /**
     * Last decoded value per property key; it is kept across connections and cleared only by
     * clearCachedValues.
     */
    private final HashMap<String, Integer> mCachedValues = new HashMap<>();
    /**
     * Pending writes in the order they were added; sendNext takes from the head before any read,
     * and resetConnection drops them.
     */
    private final LinkedList<BLEWriteItem> mWriteQueue = new LinkedList<>();

    /**
     * The screen askForPin starts PinActivity from; it must be set before a PIN is asked for.
     */
    private Activity mActiveActivity;
    private OnScanCallback mOnScanCallback;
    private boolean mScanning = false;
    /**
     * Whether the running scan connects bonded devices at once; each scanLeDevice that starts a
     * scan sets it.
     */
    private boolean mEverywhere = true;

    /**
     * The current GATT client, set as soon as connectGatt is called; callbacks from any other
     * client are ignored by comparing against it.
     */
    private BluetoothGatt mGatt;
    // set once the data characteristic's notifications are on
    private BluetoothDevice mDevice;
    /**
     * Characteristics of the main service: a read's address and type go to the address one, while
     * writes and answers use the data one. Both stay null until onServicesDiscovered finds the
     * service.
     */
    private BluetoothGattCharacteristic mAddressCharacteristic;
    private BluetoothGattCharacteristic mDataCharacteristic;

    /**
     * Properties polled in turn; mReadIndex is the next one to send. Both survive a reconnect.
     */
    private List<BLEProperty> mReadQueue = new ArrayList<>();
    private int mReadIndex = 0;
    /**
     * Reads go out only while this is true; it starts false, so nothing is polled until
     * resumeReading.
     */
    private boolean mReading = false;
    // the read that waits for its answer, or null
    private BLEProperty mPendingRead;
    // true while a request is on its way
    private boolean mBusy = false;

    /**
     * Ends a scan, either after SCAN_PERIOD or at once when Bluetooth is off, and tells the
     * callback the scan is over.
     */
    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (mOnScanCallback != null) {
                mOnScanCallback.onScanEnd();
            }
        }
    };

    /**
     * Gives up on a read whose answer has not come within ANSWER_TIMEOUT, which frees mBusy so the
     * loop goes on with the next request.
     */
    private final Runnable mAnswerTimeout = new Runnable() {
        @Override
        public void run() {
            clearPendingRead();
            sendNext();
        }
    };

    public BLEConnector(Context context) {
        mContext = context;
    }

    public void setActiveActivity(Activity activity) {
        mActiveActivity = activity;
    }

    public void setOnScanCallback(OnScanCallback onScanCallback) {
        mOnScanCallback = onScanCallback;
    }

    public void removeOnScanCallback() {
        mOnScanCallback = null;
    }

    /**
     * A scan ends by itself after SCAN_PERIOD, then onScanEnd is called; enable false stops it at
     * once. With everywhere, a bonded device found while none is connected is connected at once.
     */
    public void scanLeDevice(boolean enable, boolean everywhere) {
        // Any running scan and its timeout are cancelled first, so two scans never overlap and an
        // old timeout can't end the new scan early.
        stopScan();
        if (!enable) return;

        BluetoothLeScanner scanner = getScanner();
        if (scanner == null) {
            // Bluetooth is off: the scan ends at once.
            mHandler.post(mScanTimeout);
            return;
        }
        mEverywhere = everywhere;
        mScanning = true;
        // Scheduled before startScan; stopScan or the next scanLeDevice removes it.
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        scanner.startScan(mLeScanCallback);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mScanTimeout);
        // The timeout is always removed, but the scanner is stopped only if a scan was started,
        // and only while Bluetooth is still on.
        if (!mScanning) return;
        mScanning = false;
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(mLeScanCallback);
        }
    }

    private BluetoothLeScanner getScanner() {
        // Null when the device has no adapter or Bluetooth is off; callers then skip the scanner.
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        return adapter.getBluetoothLeScanner();
    }

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results arrive on the stack's thread and are handed to the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(result.getDevice());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopScan();
                    if (mOnScanCallback != null) {
                        mOnScanCallback.onScanFailed();
                    }
                }
            });
        }
    };

    private void onDeviceFound(BluetoothDevice device) {
        // The mScanning check drops results that reach the main thread after a stop; devices
        // without a name are never reported.
        if (!mScanning || device.getName() == null || device.getName().isEmpty()) return;
        boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
        if (mOnScanCallback != null) {
            mOnScanCallback.onScanItem(device, checkDeviceConnected(device), bonded);
        }
        // Connects automatically only when no GATT client exists, so a second bonded stove found
        // in the same scan does not replace the first.
        if (mEverywhere && bonded && mGatt == null) {
            connectDevice(device, null);
        }
    }

    /**
     * A device that is not bonded and comes without a passcode makes the active screen ask for the
     * PIN; with a passcode the PIN is set and the device bonded before GATT connects.
     */
    public void connectDevice(BluetoothDevice device, String passcode) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            if (passcode == null) {
                askForPin(device);
                return;
            }
            // setPin gives the pairing the passcode's bytes, and bonding is started before GATT
            // connects.
            device.setPin(passcode.getBytes());
            device.createBond();
        }
        // Any earlier GATT client is closed and all per-connection state is reset, including
        // queued writes and a pending read, before the new client is made.
        closeConnection(mDevice);
        // autoConnect false makes a direct attempt; mDevice stays null, and nothing is sent, until
        // notifications are on.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void askForPin(BluetoothDevice device) {
        // The result comes back to the active screen under PIN_REQUEST_CODE; this class does not
        // receive it.
        Intent intent = new Intent(mActiveActivity, PinActivity.class);
        intent.putExtra("device", device);
        mActiveActivity.startActivityForResult(intent, PIN_REQUEST_CODE);
    }

    /**
     * Drops the connection and forgets the device.
     */
    public void disconnectDevice(BluetoothDevice bluetoothDevice) {
        // Both disconnect and close are called, and the state is reset here rather than left to a
        // later disconnect callback.
        if (mGatt != null) {
            mGatt.disconnect();
        }
        closeConnection(bluetoothDevice);
    }

    /**
     * Closes the GATT client; the device is then no longer the connector's.
     */
    public void closeConnection(BluetoothDevice bluetoothDevice) {
        // Because state is reset after close, any later callback from this client fails the gatt
        // == mGatt checks.
        if (mGatt != null) {
            mGatt.close();
        }
        resetConnection();
    }

    /**
     * Clears everything tied to one connection. mReadQueue, mReadIndex, mReading and mCachedValues
     * stay, so polling picks up where it was on the next connection. mBusy is cleared here only
     * when a read was pending; otherwise onNotificationsOn clears it.
     */
    private void resetConnection() {
        mGatt = null;
        mDevice = null;
        mAddressCharacteristic = null;
        mDataCharacteristic = null;
        mWriteQueue.clear();
        clearPendingRead();
    }

    public boolean checkDeviceConnected(BluetoothDevice bluetoothDevice) {
        // True only for the device whose notifications are on, compared by hardware address; false
        // for null or while still connecting.
        return bluetoothDevice != null && mDevice != null
                && mDevice.getAddress().equals(bluetoothDevice.getAddress());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public HashMap<String, Integer> getCachedValues() {
        // Returns the live map, not a copy.
        return mCachedValues;
    }

    public void clearCachedValues() {
        mCachedValues.clear();
    }

    /**
     * Each name is turned into a property and the result replaces the queue at once, so the first
     * name is the next read.
     */
    public void setReadQueue(String[] names) {
        List<BLEProperty> queue = new ArrayList<>();
        for (String name : names) {
            queue.add(mBLEProperties.getProperty(name));
        }
        replaceReadQueue(queue);
    }

    /**
     * Addresses given as hex strings, such as "100a", are read as type 0x12 and broadcast under
     * the same string.
     */
    public void setRawReadQueue(String[] addresses) {
        List<BLEProperty> queue = new ArrayList<>();
        for (String address : addresses) {
            // Left-pads to four hex digits and keeps only the last four: "a" gives "000a", "100a"
            // stays "100a", and "12345" gives "2345".
            String padded = ("0000" + address).substring(address.length());
            queue.add(new BLEProperty(address, padded, RAW_TYPE));
        }
        replaceReadQueue(queue);
    }

    private void replaceReadQueue(List<BLEProperty> queue) {
        // Restarts at index 0 so the new queue's first property is read first.
        mReadQueue = queue;
        mReadIndex = 0;
        // An answer still due belongs to the old queue and is not waited for.
        clearPendingRead();
        // Sends the first read at once if the connection is idle and reading is on.
        sendNext();
    }

    public void resumeReading() {
        mReading = true;
        sendNext();
    }

    public void pauseReading() {
        // Reads stop, but queued writes still go out through addWriteData's sendNext.
        mReading = false;
        // A late answer would overwrite what the user is changing.
        clearPendingRead();
    }

    /**
     * Queued writes go out before the next read.
     */
    public void addWriteData(String name, int value) {
        // The write is queued behind earlier writes; if a request is in flight, it goes out when
        // that request ends.
        mWriteQueue.add(new BLEWriteItem(mBLEProperties.getProperty(name), value));
        sendNext();
    }

    private void clearPendingRead() {
        // Removing the timeout first keeps a stale mAnswerTimeout from freeing a later request.
        mHandler.removeCallbacks(mAnswerTimeout);
        if (mPendingRead != null) {
            mPendingRead = null;
            // mBusy is freed only when a read was pending, so a write still in flight keeps the
            // loop held.
            mBusy = false;
        }
    }

    private void sendNext() {
        // Nothing is sent before notifications are on, since mDevice is set only then, nor while
        // another request is in flight.
        if (mDevice == null || mBusy) return;

        BLEWriteItem writeItem = mWriteQueue.poll();
        if (writeItem != null) {
            mBusy = true;
            // A write goes whole to the data characteristic; mPendingRead stays null, so
            // onWriteDone frees the loop.
            send(mDataCharacteristic, request(writeItem.getProperty(), writeItem.getValue(), true));
            return;
        }

        // Writes are still drained while reading is paused.
        if (!mReading || mReadQueue.isEmpty()) return;
        // Wraps the round robin: with three properties the index goes 0, 1, 2 and then back to 0.
        if (mReadIndex >= mReadQueue.size()) {
            mReadIndex = 0;
        }
        // mPendingRead is set before send, so onWriteDone ignores the address write's callback and
        // only onAnswer or the timeout can end this read.
        mPendingRead = mReadQueue.get(mReadIndex++);
        mBusy = true;
        // The timeout is posted before the send, so even a write the stack refuses is given up
        // after ANSWER_TIMEOUT.
        mHandler.postDelayed(mAnswerTimeout, ANSWER_TIMEOUT);
        send(mAddressCharacteristic, request(mPendingRead, 0, false));
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        characteristic.setValue(bytes);
        // writeCharacteristic returns false when the stack does not accept the write.
        if (!mGatt.writeCharacteristic(characteristic) && mPendingRead == null) {
            // A write the stack refused is dropped, so the loop goes on.
            mBusy = false;
        }
    }

    /**
     * Address and type, then the value for a write.
     */
    static byte[] request(BLEProperty property, int value, boolean withValue) {
        // The address string is parsed as hex: "1c5c" gives 0x1C5C, sent as 0x1C and then 0x5C.
        int address = Integer.parseInt(property.getAddress(), 16);
        // The value's width is the type's low nibble, for writes only; a read request is always
        // three bytes.
        int width = withValue ? property.getType() & 0x0F : 0;
        byte[] bytes = new byte[3 + width];
        bytes[0] = (byte) (address >> 8);
        bytes[1] = (byte) address;
        bytes[2] = (byte) property.getType();
        for (int i = 0; i < width; i++) {
            // Little-endian: address 1c5c, type 0x12 and value 3 give the bytes 1C 5C 12 03 00.
            bytes[3 + i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * The value of an answer (address, then value) by the type of the register it answers.
     */
    static int decode(byte[] answer, int type) {
        // The width is capped by the bytes the answer carries, so a short answer gives a smaller
        // value and a two-byte answer gives 0.
        int width = Math.min(type & 0x0F, answer.length - 2);
        int value = 0;
        for (int i = width - 1; i >= 0; i--) {
            // Walks from the last byte down, so the first value byte ends up lowest: D4 FE gives
            // 0xFED4.
            value = (value << 8) | (answer[2 + i] & 0xFF);
        }
        // Sign-extends widths of one to three bytes, since a four-byte value already fills the
        // int. With type 0x22, 0xFED4 is shifted by 16 and gives -300.
        if (type >> 4 == SIGNED && width > 0 && width < 4) {
            int shift = 32 - 8 * width;
            value = (value << shift) >> shift;
        }
        return value;
    }

    private void onAnswer(byte[] answer) {
        // Ignored when no read is waiting, or when the answer is too short to carry an address.
        if (mPendingRead == null || answer.length < 2) return;
        byte[] expected = request(mPendingRead, 0, false);
        // Only an answer for the pending read's address counts; any other notification is dropped
        // and the read keeps waiting until its timeout.
        if (answer[0] != expected[0] || answer[1] != expected[1]) return;

        // Key and type are taken before clearPendingRead sets mPendingRead to null.
        String key = mPendingRead.getKey();
        int value = decode(answer, mPendingRead.getType());
        clearPendingRead();
        mCachedValues.put(key, value);

        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("propertyKey", key);
        intent.putExtra("value", value);
        mContext.sendBroadcast(intent);

        // The next request goes out only after the value is stored and broadcast.
        sendNext();
    }

    private void onWriteDone() {
        // A read's request is done when its answer comes, a write's when the stove took it.
        if (mPendingRead != null) return;
        mBusy = false;
        sendNext();
    }

    private void onServicesDiscovered(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(UUID.fromString(BLEProperties.MAIN_SERVICE_UUID));
        // A late discovery from a closed client, or a device without the main service, leaves the
        // connection unready with mDevice null.
        if (gatt != mGatt || service == null) return;
        mAddressCharacteristic = service.getCharacteristic(UUID.fromString(BLEProperties.ALIN_ADDRESS_UUID));
        mDataCharacteristic = service.getCharacteristic(UUID.fromString(BLEProperties.ALIN_DATA_UUID));
        // Notifications need both the local setting and the descriptor write to the stove; that
        // write's callback continues in onNotificationsOn.
        gatt.setCharacteristicNotification(mDataCharacteristic, true);
        BluetoothGattDescriptor descriptor = mDataCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void onNotificationsOn(BluetoothGatt gatt) {
        if (gatt != mGatt) return;
        // Setting mDevice here is what lets sendNext run, and clearing mBusy drops anything left
        // over from the previous connection.
        mDevice = gatt.getDevice();
        mBusy = false;
        if (mOnScanCallback != null) {
            mOnScanCallback.onDeviceConnected();
        }
        sendNext();
    }

    private void onDisconnected(BluetoothGatt gatt) {
        // Every disconnected client is closed, but only the current one resets state, so an old
        // client's disconnect can't wipe a newer connection.
        gatt.close();
        if (gatt == mGatt) {
            resetConnection();
        }
    }

    // The stack calls these on its own threads: the work is done on the main thread.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Services are discovered on connect, and onServicesDiscovered goes on from
                    // there.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        onDisconnected(gatt);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BLEConnector.this.onServicesDiscovered(gatt);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onNotificationsOn(gatt);
                }
            });
        }

        // Fires both for a read's address write and for a full write; onWriteDone tells them apart
        // by mPendingRead.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onWriteDone();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback's thread at the time of the notification, not when
            // the posted work runs.
            final byte[] answer = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAnswer(answer);
                }
            });
        }
    };
}
