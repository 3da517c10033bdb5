package com.britero.SaludosyBendiciones;

/**
 * How a podcast track is played by default; the names are the values of the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlayMode {
    /**
     * Renaming a constant changes the preference value it stands for.
     */
    STREAM,
    DOWNLOAD
}
