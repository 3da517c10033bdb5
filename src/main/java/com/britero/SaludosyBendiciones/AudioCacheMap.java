/*
 * Keeps per-URI download records in an insertion-ordered LinkedHashMap. Each call that writes to a
 * key through item() creates the record if it is missing, then evicts from the front until the
 * size is within capacity, deleting each dropped record's file and reporting the deletion to
 * deleteListener. Public accessors lock on the map so callers on different threads can share it.
 * load and save round-trip the tab-separated format, and merge folds another map in under the same
 * eviction rule.
 */
package com.britero.SaludosyBendiciones;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per source URI, oldest first. Past its capacity the oldest
 * items are dropped and their files deleted. Saved to an app file as one tab-separated line per
 * item: key, path, cached, status, progress.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * With capacity 0, any key written through item() is evicted again within the same call, so
     * EMPTY holds no items afterwards.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Download directory, set by AudioCacheService.onCreate. */
    static String directory;

    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Each line goes through item(), so a file longer than the capacity keeps only its newest
        // lines; e.g. capacity 2 with lines A, B, C evicts A when C is added.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                CacheItem item = cache.item(fields[0]);
                item.filePath = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        return cache;
    }

    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the file, and entries are written oldest first, so load restores
        // the same order.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.cached + "\t" + item.status + "\t" + item.progress + "\n");
            }
        }
    }

    /**
     * Eviction runs only when a key is inserted; with capacity 0 the returned item is no longer in
     * the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        // Walks from the oldest entry while the size exceeds capacity; e.g. capacity 3 and size 5
        // removes the two oldest. The listener is told only when a file existed.
        for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity; ) {
            Map.Entry<String, CacheItem> entry = it.next();
            it.remove();
            File file = new File(entry.getValue().filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null) deleteListener.onDeleted(entry.getKey(), file.getPath(), deleted);
            }
        }
    }

    public String getDirectory() { return directory; }

    /**
     * Builds a file name from the URI's last path segment, with characters other than word
     * characters, dots and hyphens turned into underscores, and "audio" when there is no segment.
     * A counter goes before the extension until the name is free, so song.mp3 becomes song-1.mp3,
     * then song-2.mp3.
     */
    public synchronized String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_"));
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".mp3" whole as the base, with no extension.
        String base = (dot > 0 ? name.substring(0, dot) : name), extension = (dot > 0 ? name.substring(dot) : "");
        for (int i = 1; isTaken(key, name); i++) name = base + "-" + i + extension;
        return name;
    }

    /**
     * The key's own record is skipped, but a record of another key at the path, or any file
     * already there, makes the name taken.
     */
    private boolean isTaken(String key, String name) {
        String path = new File(directory, name).getPath();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            if (path.equals(entry.getValue().filePath) && !key.equals(entry.getKey())) return true;
        return new File(path).exists();
    }

    public synchronized void setFilename(String key, String filename) {
        // Stores the full path under the download directory, not the bare name.
        item(key).filePath = new File(directory, filename).getPath();
    }

    public synchronized boolean hasItem(String key) { return items.containsKey(key); }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a placeholder without being inserted, so the read accessors below never
        // grow the map or evict.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) { return getItem(key).cached; }

    public synchronized String getPath(String key) { return getItem(key).filePath; }

    public synchronized String getName(String key) { return new File(getPath(key)).getName(); }

    public synchronized CacheItem.Status getStatus(String key) { return getItem(key).status; }

    public synchronized void setCached(String key, boolean cached) { item(key).cached = cached; }

    public synchronized void setProgress(String key, int progress) { item(key).progress = progress; }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) { item(key).status = status; }
        // The listener runs after the lock is released.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Two separately locked steps, so another thread can see the new progress before the new
        // status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Adds the items of other, which replace items of the same key. */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        // The locks are taken one after the other, never nested; the copy is shallow, so both maps
        // then share the same CacheItem objects.
        synchronized (other) { copy = new LinkedHashMap<>(other.items); }
        synchronized (this) {
            // Keys already present keep their position, new keys go to the end, and evict then
            // trims the oldest.
            items.putAll(copy);
            evict();
        }
    }
}
