/*
 * Holds the data and callbacks for one row of a list: a row type fixed at construction, texts, an
 * icon, a View and listeners for click, seek bar and switch changes. Screens fill it with setters
 * and add it to the list given to the adapter; the class only stores values and acts on none of
 * them.
 */
package com.jallera.schiedel.models;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.jallera.schiedel.utils.OnListClickListener;

public class ListItem {

    /**
     * Row type codes stored unchanged in mItemType; the shown screens build only DESCRIPTION_ITEM
     * rows.
     */
    public static final int SIMPLE_ITEM = 1;
    public static final int DESCRIPTION_ITEM = 2;
    public static final int PROGRESS_ITEM = 3;
    public static final int SWITCH_ITEM = 4;
    public static final int NUMBER_ITEM = 5;
    public static final int NUMBER_DESCRIPTION_ITEM = 6;
    public static final int STATISTICS_ITEM = 7;
    public static final int PROGRESS_MOTOR_ITEM = 8;
    public static final int MOTOR_POSITION_ITEM = 9;
    public static final int STATISTICS_HEADER = 71;

    /**
     * Set only by the constructor, so a row never changes type after creation.
     */
    private int mItemType = 0;
    /**
     * Texts start as empty strings, so their getters return non-null unless a caller passes null
     * to a setter.
     */
    private String mMainText = "";
    private String mDescription = "";
    private String mNumber = "";
    private Drawable mMainIcon;
    /**
     * Null until set, and again after removeOnListClickListener.
     */
    private OnListClickListener mOnListClickListener;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private SeekBar mSeekBar;
    private View mView;

    public ListItem(int itemType) {
        mItemType = itemType;
    }

    public int getItemType() {
        return mItemType;
    }

    public void setMainText(String text) {
        mMainText = text;
    }

    public String getMainText() {
        return mMainText;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setMainIcon(Drawable icon) {
        mMainIcon = icon;
    }

    public Drawable getMainIcon() {
        return mMainIcon;
    }

    public void setOnListClickListener(OnListClickListener listener) {
        mOnListClickListener = listener;
    }

    public OnListClickListener getOnListClickListener() {
        return mOnListClickListener;
    }

    public void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    public SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        return mOnSeekBarChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return mOnCheckedChangeListener;
    }

    /**
     * Same effect as passing null to setOnListClickListener.
     */
    public void removeOnListClickListener() {
        mOnListClickListener = null;
    }
}
