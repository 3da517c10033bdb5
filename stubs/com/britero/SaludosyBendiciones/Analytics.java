// Stands in for the analytics service: events and screen views are written to the log only.
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void sendScreenView(Context context, String screenName) {
        Log.i(TAG, "screen " + screenName);
    }
}
