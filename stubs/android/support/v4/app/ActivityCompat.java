// Stand-in for the support library's ActivityCompat: asks the Activity itself for run-time permissions.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    // Below API 23 permissions are granted at install time, so checkSelfPermission already says
    // granted and callers never ask.
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This always asks the Activity; below API 23 the support library reports current grants
        // itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
