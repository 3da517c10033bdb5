/*
 * Static helpers that read values from a context: one colour from its current theme and one string
 * resource.
 */
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.content.res.TypedArray;

public final class AndromoCommon {

    /**
     * The theme's primary colour.
     */
    public static int getPrimaryColor(Context context) {
        // A one-entry attribute array, so the colour sits at index 0; 0 is returned when the theme
        // does not define colorPrimary, and recycle releases the array.
        TypedArray attrs = context.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
        int color = attrs.getColor(0, 0);
        attrs.recycle();
        return color;
    }

    /**
     * The station's name, for "listening to" texts.
     */
    public static String getShortCallLetter(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
