package com.britero.SaludosyBendiciones;

/**
 * Marks a party that follows an audio cache; the status of its items is reported through
 * {@link StatusListener}.
 */
public interface AudioCacheListener {

    interface StatusListener {
        /**
         * Called after the new status is stored and outside the cache's lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
