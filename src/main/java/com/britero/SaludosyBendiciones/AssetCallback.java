package com.britero.SaludosyBendiciones;

/**
 * Receives the tags read from a bundled or local audio file, or the failure to read them.
 */
interface AssetCallback {
    void assetInfo(AudioItem item);

    /**
     * Called instead of assetInfo when the tags could not be read.
     */
    void assetFailed(Exception e);
}
