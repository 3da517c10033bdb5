package com.britero.SaludosyBendiciones;

/**
 * Status of a Shoutcast stream as its 7.html page reports it.
 */
final class ResolvedTrack {
    /**
     * There is a single instance for the process. A new ResolvedTrack(0, 0, 0, 0, 0, 0, "") with
     * equal values is still a different object, so it does not count as empty.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");
    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ResolvedTrack(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared instance that stands for "no stream data"; callers compare it by identity.
     */
    static ResolvedTrack empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return this.songTitle;
    }
}
