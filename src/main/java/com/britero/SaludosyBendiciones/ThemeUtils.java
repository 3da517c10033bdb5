package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    /**
     * The style a theme attribute of the context points at, or 0 if the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId names the final style.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values override any already in the new theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getAccentColor(Resources.Theme theme) {
        // 0 is transparent black, which is returned when the theme sets no accent.
        return getColor(theme, android.R.attr.colorAccent, 0);
    }

    /**
     * The theme's secondary text colour, or the accent if the theme has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int accentColor) {
        return getColor(theme, android.R.attr.textColorSecondary, accentColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray attrs = theme.obtainStyledAttributes(new int[] {attr});
        int color = attrs.getColor(0, defaultColor);
        // The array must be recycled once read; it goes back to a shared pool.
        attrs.recycle();
        return color;
    }
}
