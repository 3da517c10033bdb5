package com.britero.SaludosyBendiciones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * How a photo becomes the wallpaper: through the "Set as" chooser, or, when nothing handles that,
 * through the system wallpaper picker.
 */
public final class WallpaperHelper {
    private static boolean pickerMissing = false;

    /**
     * The "Set as" chooser (ACTION_ATTACH_DATA) is used from Gingerbread on.
     */
    public static boolean useSetAsChooser() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * True until opening the system wallpaper picker has failed once.
     */
    public static boolean hasWallpaperPicker() {
        return !pickerMissing;
    }

    public static void openWallpaperPicker(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException e) {
            pickerMissing = true;
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
