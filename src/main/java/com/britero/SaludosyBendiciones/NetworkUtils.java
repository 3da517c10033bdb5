package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/** Network state for the audio cache. */
public class NetworkUtils {

    /** Application context, set by AudioCacheService.onCreate. */
    static Context context;

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Background downloads are allowed unless Data Saver restricts them on a metered network. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager connectivity = connectivity();
        return isNetworkAvailable() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !connectivity.isActiveNetworkMetered()
            || connectivity.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}
