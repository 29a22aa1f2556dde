// Stand-in for the stove's controller (a device, not rebuilt): a Bluetooth LE peripheral played through Robolectric's shadows. Not part of the app.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.jallera.schiedel.ble.BLEProperties;
import com.jallera.schiedel.ble.BLEProperty;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shows up in LE scans, accepts a GATT connection (a phone that is not paired must have set the
 * PIN held in its cBluetoothPin register), keeps a table of registers, answers each read request
 * from that table after a short delay and stores what is written. It holds only the registers it
 * is given; a register it does not hold gets no answer.
 *
 * The wire format is the connector's: a register's address as the two bytes of
 * BLEProperty.getAddress(), a type code (high nibble 2 signed, 1 unsigned; low nibble the width in
 * bytes) and little-endian values. A read request (address, type) comes on ALIN_ADDRESS_UUID and
 * is answered on ALIN_DATA_UUID with address and value; a write (address, type, value) comes on
 * ALIN_DATA_UUID.
 */
public class Stove {

    public static final long ANSWER_DELAY = 20;
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BLEProperties mProperties = new BLEProperties();
    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mAddressCharacteristic;
    private final BluetoothGattCharacteristic mDataCharacteristic;

    public Stove(String address, String name, boolean paired) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName(name);
        device.setBondState(paired ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        device.setGattConnectionInterceptor(this::onNewGattConnection);

        mService = new BluetoothGattService(UUID.fromString(BLEProperties.MAIN_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mAddressCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BLEProperties.ALIN_ADDRESS_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mDataCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BLEProperties.ALIN_DATA_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mDataCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mAddressCharacteristic);
        mService.addCharacteristic(mDataCharacteristic);
    }

    /**
     * Puts the stove in range of the phone's LE scans.
     */
    public Stove inRange() {
        // The scan result has no scan record and a fixed signal strength of -60, whereas a real
        // advertisement arrives with its scan record.
        ScanResult result = new ScanResult(mDevice, null, -60, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        return this;
    }

    /**
     * Sets a register by its name in the app's table.
     */
    public Stove set(String name, int value) {
        mRegisters.put(address(mProperties.getProperty(name)), value);
        return this;
    }

    /**
     * Sets a register by its raw four-digit hex address, as the statistics records are read.
     */
    public Stove setRaw(String hexAddress, int value) {
        mRegisters.put(Integer.parseInt(hexAddress, 16), value);
        return this;
    }

    public Integer get(String name) {
        return mRegisters.get(address(mProperties.getProperty(name)));
    }

    /**
     * What the stove was sent, in order: "read 1EF2" or "write 1E46=0".
     */
    public List<String> log() {
        return mLog;
    }

    private static int address(BLEProperty property) {
        int swapped = Integer.parseInt(property.getAddress(), 16);
        return ((swapped & 0xFF) << 8) | (swapped >> 8);
    }

    private void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        final ShadowBluetoothDevice device = shadowOf(mDevice);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                received(gatt, app, characteristic, characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        shadowGatt.addDiscoverableService(mService);
        shadowGatt.allowCharacteristicNotification(mDataCharacteristic);

        mHandler.postDelayed(() -> {
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                Integer pin = get("cBluetoothPin");
                byte[] typed = device.getPin();
                if (pin == null || typed == null || !String.format("%04d", pin).equals(new String(typed))) {
                    mLog.add("refused");
                    app.onConnectionStateChange(gatt, 5, BluetoothProfile.STATE_DISCONNECTED);
                    return;
                }
                device.setBondState(BluetoothDevice.BOND_BONDED);
            }
            shadowGatt.notifyConnection(mDevice.getAddress());
        }, ANSWER_DELAY);
    }

    private void received(final BluetoothGatt gatt, final BluetoothGattCallback app,
                          BluetoothGattCharacteristic characteristic, byte[] bytes) {
        int address = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
        int type = bytes[2] & 0xFF;
        int width = type & 0x0F;
        if (characteristic.getUuid().equals(mDataCharacteristic.getUuid())) {
            int value = 0;
            for (int i = width - 1; i >= 0; i--) {
                value = (value << 8) | (bytes[3 + i] & 0xFF);
            }
            if (type >> 4 == 2) {
                value = (value << (32 - 8 * width)) >> (32 - 8 * width);
            }
            mRegisters.put(address, value);
            mLog.add(String.format("write %04X=%d", address, value));
            return;
        }

        mLog.add(String.format("read %04X", address));
        final Integer value = mRegisters.get(address);
        if (value == null) return;
        final byte[] answer = new byte[2 + width];
        answer[0] = bytes[0];
        answer[1] = bytes[1];
        for (int i = 0; i < width; i++) {
            answer[2 + i] = (byte) (value >> (8 * i));
        }
        mHandler.postDelayed(() -> {
            mDataCharacteristic.setValue(answer);
            // Answers are notified whether or not the app has written the client configuration
            // descriptor, whereas a real GATT server notifies only after notifications are enabled
            // there.
            app.onCharacteristicChanged(gatt, mDataCharacteristic, answer);
        }, ANSWER_DELAY);
    }
}
