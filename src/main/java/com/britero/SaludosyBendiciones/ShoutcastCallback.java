package com.britero.SaludosyBendiciones;

/**
 * Receives the Shoutcast status of a live stream; null when the status page could not be read.
 */
interface ShoutcastCallback {
    /**
     * Check track for null before reading any field.
     */
    void trackInfo(ResolvedTrack track);
}
