package com.britero.SaludosyBendiciones;

import android.content.Context;

public final class PreferenceHelper {

    /**
     * The theme resource the app is set to in its manifest.
     */
    public static int getThemeId(Context context) {
        // This is 0 when the manifest's application element sets no theme.
        return context.getApplicationInfo().theme;
    }
}
