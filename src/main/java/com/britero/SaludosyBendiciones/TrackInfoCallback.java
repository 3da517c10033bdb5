/*
 * Receives the tags found for one track, as a TrackMetadata.
 */
package com.britero.SaludosyBendiciones;

interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
