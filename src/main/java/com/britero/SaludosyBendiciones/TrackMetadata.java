package com.britero.SaludosyBendiciones;

/**
 * Tags of a track.
 */
final class TrackMetadata {
    /**
     * All fields start null and stay null until a tag is assigned.
     */
    String artist;
    String album;
    String year;
}
