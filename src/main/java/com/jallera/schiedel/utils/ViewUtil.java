/*
 * Fits a TextView's text on one line within the view's inner width by lowering a pixel text size
 * step by step.
 */
package com.jallera.schiedel.utils;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text sizing shared by the app's own views.
 */
public class ViewUtil {

    /**
     * Shrinks the text, one pixel at a time from originalSize, until it fits the view's width, and
     * never below minSize. A view that has no width yet is left alone.
     */
    public static void resizeText(TextView textView, int originalSize, int minSize) {
        // Inner width, with the left and right padding taken off.
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        if (width <= 0) return;

        String text = textView.getText().toString();
        // Measures with a copy of the view's paint, so the view's own size changes only once, at
        // the end.
        Paint paint = new Paint(textView.getPaint());
        int size = originalSize;
        paint.setTextSize(size);
        while (size > minSize && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        // Sizes are in pixels; an originalSize at or below minSize is set unchanged.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
