/*
 * Robolectric tests of AudioCacheMap on its own: the order in which status changes reach the
 * listener, file names built from urls, and merging followed by eviction. Two tests point the
 * static directory at the app's files folder, because file paths and name clashes are checked
 * there.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Rules of the audio cache map: statuses, file names, merge and eviction. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void statusChangesReachTheListenerInOrder() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // Each change is stored as "key status", so order and values are checked in one list
        // comparison.
        cache.statusListener = (key, status) -> changes.add(key + " " + status);
        cache.setStatus("a", CacheItem.Status.QUEUED);
        cache.setProgressAndStatus("a", 40, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), changes);
    }

    @Test
    public void filenamesAreUniqueAndKeepTheExtension() {
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // The query string is dropped and the last path segment becomes the name.
        assertEquals("song.mp3", cache.createFilename("http://a/song.mp3?x=1"));
        cache.setFilename("http://a/song.mp3?x=1", "song.mp3");
        // The key that owns "song.mp3" gets the same name back, while another url ending in the
        // same name gets "-1" before the extension.
        assertEquals("song.mp3", cache.createFilename("http://a/song.mp3?x=1"));
        assertEquals("song-1.mp3", cache.createFilename("http://b/song.mp3"));
    }

    @Test
    public void mergeAddsAndReplacesThenEvictsOldestWithItsFile() throws Exception {
        AudioCacheMap.directory = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a delete listener that records the key and result of each file removal.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        cache.setFilename("a", "a.mp3");
        cache.setCached("a", true);
        File a = new File(cache.getPath("a"));
        assertTrue(a.createNewFile());
        cache.setStatus("b", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        other.setStatus("c", CacheItem.Status.QUEUED);
        // The merge replaces b's status and adds c, giving three entries for a capacity of 2. a is
        // the oldest, so it is evicted, its file is deleted and the listener reports "a true".
        cache.merge(other);
        assertFalse(cache.hasItem("a"));
        assertFalse(a.exists());
        assertEquals(List.of("a true"), deleted);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus("b"));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus("c"));
    }
}
