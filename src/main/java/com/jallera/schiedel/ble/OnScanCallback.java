/*
 * Receives scan results as a BluetoothDevice with connectable and bonded flags, plus scan-end,
 * scan-failure and connection events.
 */
package com.jallera.schiedel.ble;

import android.bluetooth.BluetoothDevice;

public interface OnScanCallback {

    void onScanItem(BluetoothDevice device, boolean connectable, boolean bonded);

    void onScanEnd();

    void onScanFailed();

    void onDeviceConnected();

}
