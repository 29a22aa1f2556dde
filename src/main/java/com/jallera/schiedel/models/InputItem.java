/*
 * Describes one editable controller property (key, value type, title, description and a selection
 * prefix) and turns a raw integer into display text by its type. The item is Parcelable so screens
 * can pass it as an Intent extra; the parcel carries key, type, title, description and prefix in
 * that order, but not the value. formatValue is the only method that reads the type, and it looks
 * up its resource strings by name at run time.
 */
package com.jallera.schiedel.models;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

public class InputItem implements Parcelable {

    /**
     * Rebuilds items through the protected constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<InputItem> CREATOR = new Creator<InputItem>() {
        @Override
        public InputItem createFromParcel(Parcel in) {
            return new InputItem(in);
        }

        @Override
        public InputItem[] newArray(int size) {
            return new InputItem[size];
        }
    };
    /**
     * Format selectors stored in mType and switched on in formatValue; TYPE_NUMBER has no case of
     * its own and falls to the plain integer default.
     */
    public static final int TYPE_NUMBER = 0;
    public static final int TYPE_SENSOR = 1;
    public static final int TYPE_ONEDECIMAL = 2;
    public static final int TYPE_HYSTERESIS = 3;
    public static final int TYPE_TIME_SEC = 4;
    private String mPropertyName;
    private int mType;
    private String mTitle;
    private String mDescription;
    private String mSelectionPrefix = "";
    /**
     * Last value given to setValue or formatValue; it is not parcelled, so a rebuilt item starts
     * at 0.
     */
    private int mValue;

    protected InputItem(Parcel in) {
        mPropertyName = in.readString();
        mType = in.readInt();
        mTitle = in.readString();
        mDescription = in.readString();
        mSelectionPrefix = in.readString();
    }

    public InputItem(String propertyName, int type, String title, String description) {
        mPropertyName = propertyName;
        mType = type;
        mTitle = title;
        mDescription = description;
    }

    public InputItem(String propertyName, int type, String title, String description, String selectionPrefix) {
        mPropertyName = propertyName;
        mType = type;
        mTitle = title;
        mDescription = description;
        mSelectionPrefix = selectionPrefix;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setSelectionPrefix(String selectionPrefix) {
        mSelectionPrefix = selectionPrefix;
    }

    public String getSelectionPrefix() {
        return mSelectionPrefix;
    }

    public void setValue(int value) {
        mValue = value;
    }

    /**
     * Stores the value, then formats by type; TYPE_SENSOR maps 0 to 4 onto resources named
     * sensor_number_0 to sensor_number_4, so 3 shows the sensor_number_3 text and 7 shows the dash
     * placeholder. A name with no resource gives id 0, and getString then throws
     * Resources.NotFoundException.
     */
    public String formatValue(Activity activity, int value) {
        mValue = value;
        String newValue;
        switch (mType) {
            case TYPE_SENSOR:
                if (mValue < 0 || mValue > 4)
                    newValue = "- - -";
                else
                    newValue = activity.getString(activity.getResources().getIdentifier("sensor_number_" + mValue, "string", activity.getPackageName()));
                break;
            case TYPE_ONEDECIMAL:
                // Divides by ten as a double and swaps the point for a comma: 215 becomes 21.5 and
                // then 21,5, and 20 becomes 2,0.
                newValue = (((float) mValue) / 10.0 + "").replace('.', ',');
                break;
            case TYPE_HYSTERESIS:
                // Same tenths formatting followed by a space and the celsius string, so 5 gives
                // 0,5 and the unit.
                newValue = (((float) mValue) / 10.0 + "").replace('.', ',') + " " +
                        activity.getString(activity.getResources().getIdentifier("celsius", "string", activity.getPackageName()));
                break;
            case TYPE_TIME_SEC:
                // Whole seconds: 30 gives 30, a space and the seconds string.
                newValue = mValue + " " + activity.getString(activity.getResources().getIdentifier("seconds", "string", activity.getPackageName()));
                break;
            default:
                newValue = mValue + "";
                break;
        }
        return newValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPropertyName);
        dest.writeInt(mType);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mSelectionPrefix);
    }
}
