/*
 * Pairs a BLEProperty with an int value; both are set only in the constructor and read through
 * getters.
 */
package com.jallera.schiedel.ble;

public class BLEWriteItem {

    private BLEProperty mProperty;
    private int mValue;

    public BLEWriteItem(BLEProperty property, int value) {
        mProperty = property;
        mValue = value;
    }

    public BLEProperty getProperty() {
        return mProperty;
    }

    public int getValue() {
        return mValue;
    }

}
