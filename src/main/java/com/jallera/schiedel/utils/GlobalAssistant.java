/*
 * Application subclass that owns a single BLEConnector, created in onCreate, and hands most calls
 * straight to it, so activities reach Bluetooth scanning, connection, reads and writes by casting
 * the application context. It also keeps two app-wide flags and runs countdown timers whose ticks
 * go to one replaceable listener.
 */
package com.jallera.schiedel.utils;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.CountDownTimer;

import com.jallera.schiedel.ble.BLEConnector;
import com.jallera.schiedel.ble.BLEProperty;
import com.jallera.schiedel.ble.OnScanCallback;

import java.util.HashMap;

public class GlobalAssistant extends Application {
    private BLEConnector mBLEConnector;
    private OnDoorOpenTimerListener mOnDoorOpenTimerListener;

    /**
     * Stays false until setAdvancedAccess is called; the flag is only stored here.
     */
    private boolean mAdvancedAccess = false;
    private boolean showingSUSI = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mBLEConnector = new BLEConnector(this);
    }

    public void setActiveActivity(Activity activity) {
        mBLEConnector.setActiveActivity(activity);
    }

    public void setAdvancedAccess(boolean advancedAccess) {
        mAdvancedAccess = advancedAccess;
    }

    public boolean getAdvancedAccess() {
        return mAdvancedAccess;
    }

    public void scanLeDevice(boolean enable, boolean everywhere) {
        mBLEConnector.scanLeDevice(enable, everywhere);
    }

    /**
     * Same as the two-argument form with everywhere set to true.
     */
    public void scanLeDevice(boolean enable) {
        mBLEConnector.scanLeDevice(enable, true);
    }

    public void setOnScanCallback(OnScanCallback onScanCallback) {
        mBLEConnector.setOnScanCallback(onScanCallback);
    }

    public void removeOnScanCallback() {
        mBLEConnector.removeOnScanCallback();
    }

    public void connectDevice(BluetoothDevice bluetoothDevice, String passcode) {
        mBLEConnector.connectDevice(bluetoothDevice, passcode);
    }

    public void disconnectDevice(BluetoothDevice bluetoothDevice) {
        mBLEConnector.disconnectDevice(bluetoothDevice);
    }

    public void closeConnection(BluetoothDevice bluetoothDevice) {
        mBLEConnector.closeConnection(bluetoothDevice);
    }

    public boolean checkDeviceConnected(BluetoothDevice bluetoothDevice) {
        return mBLEConnector.checkDeviceConnected(bluetoothDevice);
    }

    public BluetoothDevice getDevice() {
        return mBLEConnector.getDevice();
    }

    public void clearCachedValues() {
        mBLEConnector.clearCachedValues();
    }

    public HashMap<String, Integer> getCachedValues() {
        return mBLEConnector.getCachedValues();
    }

    public void writeData(BLEProperty bleProperty, int value) {
        // Only the property's key and the value reach the connector.
        mBLEConnector.addWriteData(bleProperty.getKey(), value);
    }

    public void setCurrentProperties(String[] properties) {
        mBLEConnector.setReadQueue(properties);
    }

    public void setCurrentRawProperties(String[] properties) {
        mBLEConnector.setRawReadQueue(properties);
    }

    public void startGettingProperties() {
        // Pairs with stopGettingProperties; StatisticsActivity calls these from onResume and
        // onPause.
        mBLEConnector.resumeReading();
    }

    public void stopGettingProperties() {
        mBLEConnector.pauseReading();
    }

    public void setDoorOpenTimerListener(OnDoorOpenTimerListener listener) {
        mOnDoorOpenTimerListener = listener;
    }

    public void clearDoorOpenTimerListener() {
        mOnDoorOpenTimerListener = null;
    }

    public void startDoorOpenTimer(int seconds) {
        // Each call makes and starts a new timer that is not kept, so it cannot be cancelled here,
        // and timers from several calls all run and report to the same listener. The duration is
        // seconds times 1000 ms, with one tick per second.
        CountDownTimer countDownTimer = new CountDownTimer(seconds * 1000, 1000L) {
            @Override
            public void onTick(long l) {
                // The listener is read on every tick, so setting or clearing it while a timer runs
                // changes who receives the remaining ticks; with none set, ticks and the finish
                // are dropped.
                if (mOnDoorOpenTimerListener != null) {
                    mOnDoorOpenTimerListener.onTick(l);
                }
            }

            @Override
            public void onFinish() {
                if (mOnDoorOpenTimerListener != null) {
                    mOnDoorOpenTimerListener.onFinish();
                }
            }
        };
        countDownTimer.start();
    }

    public void shouldBeShowingSUSI(boolean showingSUSI) {
        this.showingSUSI = showingSUSI;
    }

    public boolean getShowingSUSI() {
        return this.showingSUSI;
    }
}
