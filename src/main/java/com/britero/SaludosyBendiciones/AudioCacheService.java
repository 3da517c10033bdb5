/*
 * Keeps an in-memory map of audio downloads keyed by source URL, starts background services that
 * download files and that load and save that map to named cache files, and reports changes through
 * local broadcasts. Download requests go to FileDownloader, and its broadcasts return to
 * FileDownloaderReceiver. That receiver updates currentCache, or hands results for another cache
 * file to AudioCacheUpdater, whose broadcasts reach AudioCacheUpdaterReceiver. Loader and saver
 * results arrive in their own receivers, which clear the loadingFilename and savingFilename guards
 * and may start a deferred load named by pendingFilename. foregroundCount pairs each queued
 * download with a later completion, cancellation or error; at zero the map is saved if it changed,
 * and the notification is removed.
 */
package com.britero.SaludosyBendiciones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a cache of downloaded audio files and reports cache changes through local broadcasts.
 * See also {@link AudioCacheListener}.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Capacity given to every new AudioCacheMap this service creates: the field initializer,
     * switchCache and onCreate all pass 1024.
     */
    static int getDefaultCapacity() { return DEFAULT_CAPACITY; }
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Each call raises foregroundCount by one, so each queued download must be matched by one
     * decrement in a receiver. Reusing a single notification id means repeated calls replace the
     * foreground notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Name of the cache file that currentCache belongs to. It is empty until switchCache sets it,
     * and while it is empty saveIfChanged saves nothing, because startSaver rejects an empty name.
     */
    String currentFilename = "";
    /**
     * Name of the cache file whose load was last started. loadFile skips a repeat request for this
     * name, and the loader receiver drops CANCELLED, FILE_NOT_FOUND and ERROR results whose name
     * differs from it.
     */
    private String loadingFilename;
    /**
     * Name of the cache file being saved. startSaver refuses a second save of the same name while
     * it is set, and the saver receiver resets it to an empty string on any outcome.
     */
    private String savingFilename;
    /**
     * Load deferred until the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it; loadFile also clears it when that name is loaded
     * directly.
     */
    private String pendingFilename = "";
    /**
     * Static registry from cache file name to map, shared by all instances of the service. It
     * stays null until the first registerCache call, so getCache returns null before then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Source URLs whose downloads are queued or running. The set is created lazily in trackPending
     * and set back to null once its last entry is removed, so every reader has to handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time in milliseconds of the last SAVED result from the saver; failed or cancelled
     * saves leave it unchanged.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last status change or load. For example, a change at 5000 after a
     * save at 4000 makes hasPendingChanges true, and a save reported at 6000 makes it false again.
     */
    private long lastChangeTime;
    /**
     * Number of downloads still holding the foreground notification. Receivers clamp it at zero,
     * so an extra decrement cannot drive it negative.
     */
    private int foregroundCount;

    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so they depend on onCreate
     * having run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onCreate sets and registers it, and onDestroy unregisters it and sets it
     * to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The comparison is strict, so a change stamped at the same millisecond as the save counts as
     * saved.
     */
    private boolean hasPendingChanges() { return lastChangeTime > lastSaveTime; }
    private AudioCacheListener.StatusListener externalListener;
    /**
     * Given to each map this service creates or adopts. A successful deletion broadcasts DELETED
     * with the key and path; a failed one broadcasts ERROR with a localized message that includes
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * This initializer passes deleteListener, so that field must stay declared above it; declared
     * below, it would still be null here. The status listener is attached only later, in onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which makes
     * hasPendingChanges true, then broadcasts STATUS_CHANGE, then forwards to externalListener
     * when one is set.
     */
    private AudioCacheListener.StatusListener statusListener =
        new AudioCacheListener.StatusListener() {
            @Override
            public final void onStatusChanged(String key,
                                CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                broadcastStatus(key, status);
                if (externalListener != null)
                    externalListener.onStatusChanged(key, status);
            }
        };

    /**
     * Downloads the audio file stored at a specified URL to the cache directory.
     *
     * @param fromURI From where the file should be downloaded.
     * @param overwrite Whether the file should be downloaded again if it is already cached. If
     * false, and the cached file exists, the file is not downloaded again.
     * @param autoplay Whether the downloaded file should automatically start playing once it is
     * completely downloaded.
     * @param autoplayIntent A Pending Intent that is sent once the file has finished downloading
     *     and autoplay is requested.
     * @return True if the file is already pending, already cached or its download was queued,
     * false if not.
     */
    public final boolean downloadFile(String fromURI,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent autoplayIntent) {
        // This runs before all other checks, so a URL already in flight returns true without a
        // second download or a second foregroundCount increment, even when overwrite is requested.
        if (isPending(fromURI)) return true;
        // currentCache is null after onDestroy, so requests made after teardown return false.
        if (currentCache == null || fromURI == null ||
            fromURI.length() == 0) return false;
        // The cached flag alone is not enough: the file must also exist on disk. If it has gone
        // missing, control falls through and the file is downloaded again.
        if (!overwrite && currentCache.isCached(fromURI)) {
            String path = currentCache.getPath(fromURI);
            if (new File(path).exists()) {
                // Setting READY goes through statusListener, so STATUS_CHANGE is broadcast and
                // lastChangeTime stamped before ALREADY_IN_CACHE is sent.
                currentCache.setStatus(fromURI, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromURI, path);
                return true;
            }
        }
        // Without a network the method returns false before any state changes: no notification, no
        // status, no tracking.
        if (!NetworkUtils.isNetworkAvailable()) return false;
        // The builder is shared, and PROGRESS handling sets its text to the last file name, so the
        // text is cleared before each new download is shown. This call raises foregroundCount.
        showForegroundNotification(getNotificationBuilder().
            setContentText("").build());
        currentCache.setStatus(fromURI, CacheItem.Status.QUEUED);
        // The mkdirs result is ignored; it returns false when the directory already exists, which
        // is expected here.
        new File(currentCache.getDirectory()).mkdirs();
        // The new filename is stored in the map before the destination path is read below.
        String filename = currentCache.createFilename(fromURI);
        currentCache.setFilename(fromURI, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromURI);
        String toPath = currentCache.getPath(fromURI);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toPath);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME extra of result broadcasts with
        // currentFilename. Tagging the request with the cache that was active when it was queued
        // lets later results be routed correctly after a switch.
        intent.putExtra("com.britero.SaludosyBendiciones.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TIMESTAMP", System.currentTimeMillis());
        // The autoplay intent is attached only when given; the receivers send it on completion
        // only when the AUTOPLAY extra is true.
        if (autoplayIntent != null)
            intent.putExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.britero.SaludosyBendiciones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        // Tracking happens only after every early return, so a request that fails a precondition
        // never leaves its URL marked as pending.
        trackPending(fromURI);
        return true;
    }

    /**
     * Queues a file to be downloaded and saves it to the cache for later use.
     *
     * @param fromURI From where the file should be downloaded.
     * @return True if the download request was successfully queued, false if not.
     */
    public final boolean requestDownload(String fromURI) {
        // A plain cache request: an existing file is reused, nothing plays, and no intent is sent
        // on completion.
        return downloadFile(fromURI, false, false, null);
    }

    /**
     * Deletes the cache item file for a specified URL.
     *
     * @param fromURI Source URL of the cache item whose file should be deleted.
     * @return True if the item is cached and was handled, false if not.
     */
    public final boolean deleteFile(String fromURI) {
        // A URL that is not marked cached returns false, so false means "nothing to delete" as
        // well as "cannot run now".
        if (currentCache == null || fromURI == null || fromURI.length() == 0 ||
            !NetworkUtils.isNetworkAvailable() || !currentCache.isCached(fromURI)) return false;
        final String path = currentCache.getPath(fromURI);
        // An empty stored path counts as handled, and the map is left as it is.
        if (path == null || path.length() == 0) return true;
        // If the file has already gone, only the map is corrected and no DELETED broadcast is
        // sent.
        if (!(new File(path).exists())) {
            currentCache.setCached(fromURI, false);
            currentCache.setStatus(fromURI, CacheItem.Status.READY);
            return true;
        }
        // The deletion runs on a FileDeleteTask, so the true returned below means the deletion was
        // started, not that it finished. The callback updates the map and broadcasts the result
        // later.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean succeeded) {
                if (succeeded) {
                    currentCache.setCached(fromURI, false);
                    currentCache.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastDeleted(fromURI, path);
                }
                else
                    broadcastErrorMessage(fromURI,
                        getString(R.string.unable_to_delete_file, path));
            }

        }).execute(path);
        return true;
    }

    /**
     * With no registered map, a fresh one is registered and a load is started; the loader's later
     * LOADED broadcast calls this again with merge true. If the registry then still holds the same
     * object, cache equals currentCache and no merge happens.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            // The constructor took deleteListener, but the status listener is set separately.
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            // The map is registered before the load starts; loadFile does nothing when this name
            // is already loading.
            loadFile(filename);
        }
        else
        {
            // A registered map may have been built or loaded without this service's listeners, so
            // both are attached before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // The old in-memory map is folded into the registered one only when merge is true and
            // the two maps are different objects.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        // Set in both branches, only after currentCache has changed, so the name and the map
        // change together.
        currentFilename = filename;
    }

    /**
     * Only the most recent name is remembered. Loading "a" and then "b" sets loadingFilename to
     * "b", so a later CANCELLED or ERROR result for "a" is dropped by the loader receiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFilename))
            return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // A direct load of the deferred name makes the deferred request unnecessary.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Saves currentCache under the given name. startSaver also registers the map under that name,
     * so saving under a second name makes the same map reachable by both.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Null-safe membership test: false when nothing is tracked or the key is null.
     */
    final boolean isPending(String fromURI) {
        return pendingDownloads != null && fromURI != null &&
            pendingDownloads.contains(fromURI);
    }

    /**
     * Saves under currentFilename only when a change was stamped after the last successful save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges())
            saveFile(currentFilename);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; listeners can tell them apart only by
     * the cache filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void trackPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage, so listeners
     * see an error with no message attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The DELETED, ALREADY_IN_CACHE and DOWNLOADED helpers all send the source URL as FROM_URI and
     * the local file as TO_PATH, and differ only in the action.
     */
    final void broadcastDeleted(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromURI);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromURI);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromURI);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns an empty string once the service is destroyed and currentCache is null.
     */
    public final String getCacheDirectory()  {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    /**
     * Only the last path component of the argument is kept; for example "sub/clip.mp3" becomes
     * "<cache directory>/clip.mp3".
     */
    public final String getCacheFilePath(String filename) {
        return new File(getCacheDirectory(), new File(filename).getName()).getPath();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context rather than the service, so the static reference is not
        // tied to this service instance.
        NetworkUtils.context = getApplicationContext();
        // Sets a static field read by every AudioCacheMap; downloads go to the "audio" folder
        // inside the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26; the builder uses the same "audio_cache" id, and
        // older versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // With low importance, hidden from the lock screen and with no badge, lights or
            // vibration, download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is null or the shared EMPTY sentinel, so the status listener
        // below is not attached to the sentinel.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        // From here on, status changes in the active map are stamped and broadcast.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only if its field is null, so a second
        // registration cannot happen here.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            // The filter covers the five downloader actions, all with the default category that
            // the downloader broadcasts carry.
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting with an empty name means no incoming SAVED, CANCELLED or ERROR
                // broadcast matches until startSaver records a real name.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads, so stray loader results are dropped until loadFile records
                // a name.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no broadcast arrives during teardown. saveIfChanged must
     * run before currentCache is set to null, because startSaver drops a save whose map is null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            // The map may stay reachable through the static registry, so its listeners are
            // detached to stop it calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is dereferenced without a null check. The service always returns
        // START_NOT_STICKY, so the system does not restart it with a null intent.
        final String action = intent.getAction();

        // START only brings the service up, so that onCreate registers the receivers; it does
        // nothing more.
        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.START"))
            return START_NOT_STICKY;

        // The filename defaults to currentFilename. Without ONLY_IF_CHANGED the save always
        // starts; with it, the save starts only when hasPendingChanges is true. For example, a
        // change at 5000 after a save at 4000 saves.
        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.ONLY_IF_CHANGED", false) ||
                hasPendingChanges()) saveFile(filename);
            return START_NOT_STICKY;
        }

        // An empty name also falls back to currentFilename, and loadFile ignores a name that is
        // already loading.
        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0) filename = currentFilename;
            loadFile(filename);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted and does nothing.
        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.SET_ITEM"))
            return START_NOT_STICKY;

        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded; callers learn the outcome only through the
            // broadcasts.
            downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.britero.SaludosyBendiciones.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
            deleteFile(fromURI);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored, and the service never asks to be restarted.
        return START_NOT_STICKY;
    }

    /**
     * These accessors delegate to currentCache and return neutral values once it is null: an empty
     * item, false, or an empty string.
     */
    public final CacheItem getItem(String fromURI) {
        return currentCache != null ? currentCache.getItem(fromURI) : CacheItem.empty();
    }

    public final boolean hasItem(String fromURI) {
        return currentCache != null ? currentCache.hasItem(fromURI) : false;
    }

    public final boolean isCached(String fromURI) {
        return currentCache != null ? currentCache.isCached(fromURI) : false;
    }

    public final String getItemPath(String fromURI) {
        return currentCache != null ? currentCache.getPath(fromURI) : "";
    }

    public final String getItemName(String fromURI) {
        return currentCache != null ? currentCache.getName(fromURI) : "";
    }

    /**
     * The setters are silently ignored after teardown; status changes made through them still pass
     * through statusListener.
     */
    public final void setItemFlag(String fromURI, boolean cached) {
        if (currentCache != null) currentCache.setCached(fromURI, cached);
    }

    public final void setItemStatus(String fromURI, CacheItem.Status status) {
        if (currentCache != null) currentCache.setStatus(fromURI, status);
    }

    public final void setItemProgress(String fromURI, int progress) {
        if (currentCache != null) currentCache.setProgress(fromURI, progress);
    }

    public final void setItemProgressStatus(String fromURI, int progress, CacheItem.Status status) {
        if (currentCache != null) currentCache.setProgressAndStatus(fromURI, progress, status);
    }
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Built once and reused. Text and progress are changed on the shared builder, so each build
     * shows the most recent values.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").
                    setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Records a flag named "notfound_" plus the file name in private preferences, for example
     * "notfound_old.cache" = true. apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;

        SharedPreferences settings =
            context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" +
            filename, true);
        editor.apply();
    }

    /**
     * Only one save per name can run at a time. The map is registered under the name before the
     * saver starts, which makes it reachable through getCache.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 ||
            cache == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat starts it as a foreground service on API 26 and later, and with a plain
        // startService before that.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * ConcurrentHashMap rejects null values, so a null cache removes the entry instead of storing
     * null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;

        if (caches == null) caches = new ConcurrentHashMap<>();

        // An empty or null name leaves the registry untouched.
        if (caches == null) return;

        if (cache != null) caches.put(filename, cache);
        else caches.remove(filename);
    }

    /**
     * Null for an empty name, an empty registry or an unknown name; callers treat null as "not
     * loaded yet".
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null ?
            caches.get(filename) : null);
    }

    /**
     * Handles loader results: LOADED either makes the loaded map current or, with
     * MERGE_AND_DELETE, folds it in; the failure actions report errors only for the load being
     * tracked.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;

                // Trace: with currentFilename "main", LOADED for "old" with MERGE_AND_DELETE gives
                // the "old" map the entries of the current map, makes it current under "main",
                // deletes the "old" file and removes "old" from the registry.
                if (intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE",
                    false)) {
                    // Merge the loaded cache into the current one and delete its file.
                    if (filename.equals(currentFilename)) return;
                    AudioCacheMap cache = getCache(filename);
                    if (cache == null) return;
                    cache.deleteListener = deleteListener;
                    cache.statusListener = statusListener;
                    if (cache != currentCache && currentCache != null) {
                        cache.merge(currentCache);
                    }
                    currentCache = cache;
                    registerCache(currentFilename, currentCache);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the empty callback means the deletion result is not acted on.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean succeeded) {

                            }

                        }).execute(path);
                    }
                    markNotFound(AudioCacheService.this, filename);
                    // The map now lives under currentFilename, so its old name is dropped from the
                    // registry.
                    if (filename != null && filename.length() > 0 && caches != null)
                        caches.remove(filename);
                    // The merged map differs from what is on disk, so it is stamped as changed and
                    // the next saveIfChanged will write it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                }

                // A load for a file other than the current one only ends that load; its map stays
                // registered for a later switchCache. For the current file, switchCache with
                // merge=true merges the previous in-memory map into the loaded one.
                if (!filename.equals(currentFilename)) {
                    if (filename.equals(loadingFilename)) loadingFilename = "";
                    return;
                }

                // Adopts the loaded map. Merging keeps items whose status changed while the load
                // was in progress.
                switchCache(filename, true);

                if (filename.equals(pendingFilename)) pendingFilename = "";

                // Stamped after the load, so the merged result is saved at the next saveIfChanged.
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(filename);

                loadingFilename =
                    "";
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE",
                    false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                broadcastError();
                loadingFilename = "";
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE",
                    false)) return;
                if (filename == null || !filename.equals(loadingFilename))
                    return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }

    /**
     * Handles saver results. Each outcome clears savingFilename and then starts any deferred load;
     * only SAVED advances lastSaveTime, so after a failed or cancelled save the changes still
     * count as pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                // For example, a change stamped at 1000 and SAVED received at 1500 make
                // hasPendingChanges false.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFilename = "";

                // savingFilename is cleared first, so a deferred load starts only after the save
                // has finished.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastCancelled(filename);
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;
                broadcastError();
                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    final void broadcastStatus(String fromURI, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so a listener can turn it back with
        // Status.valueOf.
        intent.putExtra("com.britero.SaludosyBendiciones.extra.STATUS", status.name());
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed off because they belonged
     * to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.KEY");
                if (fromURI == null || fromURI.length() == 0) return;
                final String toFile =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.PATH");
                // Autoplay is sent before the pending bookkeeping; a cancelled PendingIntent is
                // ignored.
                if (intent.
                    getBooleanExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.
                        getParcelableExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only tracked URLs release the foreground notification; an untracked one still
                // gets its DOWNLOADED broadcast.
                if (isPending(fromURI)) {
                    // remove returns true only if the key was present; the set is dropped when
                    // empty so isPending treats "none" and "missing" alike.
                    if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                        pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    broadcastDownloaded(fromURI, toFile);
                    --foregroundCount;
                    // The save is started before the notification is removed, while the service is
                    // still in the foreground.
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else broadcastDownloaded(fromURI, toFile);
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.KEY");
                // Cancellations and errors for untracked URLs are dropped without any broadcast.
                if (fromURI == null || fromURI.length() == 0 || !isPending(fromURI)) return;
                if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                    pendingDownloads.isEmpty())
                    pendingDownloads = null;
                --foregroundCount;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }

            else if ("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.KEY");
                if (fromURI == null || fromURI.length() == 0 || !isPending(fromURI)) return;
                if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                    pendingDownloads.isEmpty())
                    pendingDownloads = null;
                --foregroundCount;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts; a single result can both update currentCache and be
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.AUDIO_CACHE_FILENAME");
            // forCurrentCache means the broadcast belongs to the cache file that is currently
            // active. Such results update currentCache directly. Results for other cache files are
            // passed to AudioCacheUpdater so that file is updated instead.
            final boolean forCurrentCache =
                (filename != null && filename.equals(currentFilename));

            // A download is accepted when it was tagged with the current cache or its URL already
            // has an item there. trackPending adds it again without raising foregroundCount.
            if ("com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                    !(forCurrentCache || currentCache.hasItem(fromURI))) return;
                final String toFile =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.TO_PATH");
                currentCache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                trackPending(fromURI);
                broadcastDownloading(fromURI, toFile);
            }
            // This is a plain if rather than else if; it is harmless because a broadcast has one
            // action, and the chain below is tied to this check.
            if ("com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0) return;
                // Both this block and the forwarding block below can run: a result tagged with
                // another cache file whose URL also exists in currentCache updates the current map
                // and is also handed to the updater.
                if (forCurrentCache || currentCache.hasItem(fromURI)) {
                    final String toFile =
                        intent.getStringExtra("com.britero.SaludosyBendiciones.extra.TO_PATH");
                    // The cached flag is set before the status, so listeners reacting to
                    // DOWNLOADED find the item already marked cached.
                    currentCache.setCached(fromURI, true);
                    currentCache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent =
                            intent.getParcelableExtra("com.britero.SaludosyBendiciones.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the key is removed from pendingDownloads below. Reading it
                    // afterwards would always give false for items of other cache files, and the
                    // foreground count would never drop.
                    boolean foreground = (forCurrentCache || isPending(fromURI));
                    if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                        pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    broadcastDownloaded(fromURI, toFile);
                    if (foreground) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Results for another cache file are handed to AudioCacheUpdater so that file's
                // map records them.
                if (!forCurrentCache) {
                    String toFile =
                        intent.getStringExtra("com.britero.SaludosyBendiciones.extra.TO_PATH");
                    // Forwarding needs the cache name, the key and the path; if any is empty the
                    // result is dropped.
                    if (filename == null || filename.length() == 0 ||
                        fromURI == null || fromURI.length() == 0 ||
                        toFile == null || toFile.length() == 0) return;
                    Intent updaterIntent = new Intent("com.britero.SaludosyBendiciones.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Copies every extra of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver later reads back.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    // These are set after the copy, so they override any same-named extras copied
                    // above.
                    updaterIntent.putExtra("com.britero.SaludosyBendiciones.extra.AUDIO_CACHE_FILENAME",
                        filename);
                    updaterIntent.putExtra("com.britero.SaludosyBendiciones.extra.KEY", fromURI);
                    updaterIntent.putExtra("com.britero.SaludosyBendiciones.extra.PATH", toFile);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            else if ("com.britero.SaludosyBendiciones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                    !(forCurrentCache || currentCache.hasItem(fromURI))) return;
                final long progressBytes = intent.
                    getLongExtra("com.britero.SaludosyBendiciones.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.
                    getLongExtra("com.britero.SaludosyBendiciones.extra.TOTAL_BYTES", 0);
                String toFile =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.TO_PATH");
                if (toFile == null)
                    toFile = "";
                else {
                    // Only the file name is shown, for example "/files/audio/abc.mp3" becomes
                    // "abc.mp3"; a backslash is looked for only when there is no slash.
                    int index = toFile.lastIndexOf('/');
                    if (index < 0) index = toFile.lastIndexOf('\\');
                    if (index >= 0) toFile = toFile.substring(index + 1);
                }
                Notification notification = getNotificationBuilder().
                    setContentText(toFile).setProgress((int)totalBytes, (int)progressBytes, false).build();
                // Uses the same id as startForeground, so the foreground notification is updated
                // in place.
                notificationManager.
                    notify(R.id.audio_download_notification, notification);
            }
            else if ("com.britero.SaludosyBendiciones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                // A cancellation is accepted for the current cache, for a URL present in
                // currentCache, or for a tracked download.
                if (fromURI == null || fromURI.length() == 0 ||
                    !(forCurrentCache || currentCache.hasItem(fromURI) || isPending(fromURI))) return;
                // The status is set only when the item is in currentCache, while the count below
                // drops only for current or tracked downloads.
                if (forCurrentCache || currentCache.hasItem(fromURI))
                    currentCache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                // Only downloads for the current cache or tracked ones lower the count. This keeps
                // it balanced against the increments made in downloadFile.
                if (forCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                        pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.britero.SaludosyBendiciones.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                if (fromURI == null || fromURI.length() == 0 ||
                    !(forCurrentCache || currentCache.hasItem(fromURI) || isPending(fromURI))) return;
                if (forCurrentCache || currentCache.hasItem(fromURI))
                    currentCache.setStatus(fromURI, CacheItem.Status.ERROR);
                final String message =
                    intent.getStringExtra("com.britero.SaludosyBendiciones.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is relayed with the URL; otherwise the
                // generic error without a message is sent.
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.britero.SaludosyBendiciones.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.britero.SaludosyBendiciones.extra.FILE", fromURI);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else broadcastError();
                // As with cancellation, only current or tracked downloads release the foreground
                // count, and the tracked URL is removed first.
                if (forCurrentCache || isPending(fromURI)) {
                    if (pendingDownloads != null && pendingDownloads.remove(fromURI) &&
                        pendingDownloads.isEmpty())
                        pendingDownloads = null;
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sent when FileDownloader reports a download has started, with the source URL and the
     * destination path.
     */
    final void broadcastDownloading(String fromURI, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromURI);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }
}
