/*
 * Static helpers that look up values in an Android theme: the resource id behind an attribute, a
 * style's colorPrimary, and a black or white colour picked by weighted brightness to stand on a
 * given background.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * The resource id that the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final value rather than at the reference.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given theme or style.
     */
    public static int getPrimaryColor(Context context, int themeId) {
        TypedArray array = context.obtainStyledAttributes(themeId,
                new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        // Black is the fallback when the style does not set colorPrimary; the array is recycled
        // only after the colour is read and is not touched afterwards.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        // The weights 0.299, 0.587 and 0.114 add up to 1, so luminance runs from 0 to 1: grey 128
        // gives 0.502 and black, grey 127 gives 0.498 and white, and yellow gives 0.886 and black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
