package com.britero.SaludosyBendiciones;

/**
 * The app's build configuration.
 */
public final class BuildFlags {

    /**
     * This app lets its photos be set as the wallpaper.
     */
    public static boolean isWallpaperDisabled() {
        // Returns false, so the photo screens may offer setting a photo as the wallpaper.
        return false;
    }
}
