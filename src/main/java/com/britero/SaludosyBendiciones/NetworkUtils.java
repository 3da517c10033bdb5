/*
 * Tells whether a connected network exists, asking the system connectivity service through a
 * static context.
 */
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state for the audio cache. */
public class NetworkUtils {

    /** Application context, set by AudioCacheService.onCreate. */
    static Context context;

    /**
     * context must be set before any call here, or this throws NullPointerException.
     */
    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads are allowed exactly when a network is connected; its type is not checked.
     */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
