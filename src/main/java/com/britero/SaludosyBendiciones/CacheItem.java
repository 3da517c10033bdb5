package com.britero.SaludosyBendiciones;

/**
 * One entry of an {@link AudioCacheMap}: where the downloaded file of a source URI lives, whether it
 * is cached, and its download or playback status.
 */
public class CacheItem {

    /**
     * One status enum covers both the download states and the playback states of an item.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean cached;
    /**
     * Defaults are an empty path, NONE and progress 0 until a download fills them in.
     */
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
