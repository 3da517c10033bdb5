package com.britero.SaludosyBendiciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * How a photo becomes the wallpaper: through the "Set as" chooser, or, when nothing handles that,
 * through the system wallpaper picker.
 */
public final class WallpaperHelper {

    /** Application context, set by AndromoActivity.onCreate. */
    static Context context;

    /**
     * The "Set as" chooser (ACTION_ATTACH_DATA) is used from Gingerbread on.
     */
    public static boolean useSetAsChooser() {
        // GINGERBREAD is API level 9.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * True when an activity handles the system wallpaper picker (ACTION_SET_WALLPAPER).
     */
    public static boolean hasWallpaperPicker() {
        // context must be set before this is called, or this throws NullPointerException.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openWallpaperPicker(Activity activity) {
        // Check hasWallpaperPicker first. With no handler, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
