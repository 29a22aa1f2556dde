/*
 * Value object holding a name, a four-hex-digit address and a type code, all set only in the
 * constructor.
 */
package com.jallera.schiedel.ble;

public class BLEProperty {

    private String mKey;
    private String mAddress;
    private int mType;

    public BLEProperty(String key, String address, int type) {
        mKey = key;
        mAddress = address;
        mType = type;
    }

    public String getKey() {
        return mKey;
    }

    // Returns the four-digit hex address with its two bytes swapped
    public String getAddress() {
        // For "1C9E" this yields "9E1C"; a string shorter than four characters makes substring
        // throw.
        return mAddress.substring(2, 4) + mAddress.substring(0, 2);
    }

    public int getType() {
        return mType;
    }

}
