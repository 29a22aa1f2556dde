/*
 * Text view that calls ViewUtil.resizeText whenever its text or its size changes, passing the text
 * size it had when built and a minimum of 4.
 */
package com.jallera.schiedel.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ResizeTextView extends AppCompatTextView {

    private final int mOriginalTextSize;
    private static final int sMinSize = 4;
    private final int mMinTextSize;

    public ResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize returns pixels and the cast drops any fraction; it is read once, after the
        // layout attributes are applied, and kept for every later resize.
        mOriginalTextSize = (int) getTextSize();
        mMinTextSize = sMinSize;
    }
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);

    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        ViewUtil.resizeText(this, mOriginalTextSize, mMinTextSize);
    }


}
