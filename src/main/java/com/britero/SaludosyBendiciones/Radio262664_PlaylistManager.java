/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile status field and also in a private preferences file under STATUS, so static helpers
 * such as isLoading can read progress from any context. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so LOAD or setCurrentPlaylist must come
 * first. CANCEL is intercepted in onStartCommand on the main thread, which marks the loader and
 * expander cancelled and stops the service.
 */
package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio262664_PlaylistManager extends IntentService {
    /** Current playlist. */
    private static Playlist currentPlaylist = null;
    /** The loader. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /** The expander. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /** Cancel flag. */
    private volatile boolean cancelled;
    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    /** The status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Default constructor.
     */
    public Radio262664_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio262664_PlaylistManager");
    }


    /**
     * Creates an intent that loads the given playlist file.
     * 
     * @param context the context
     * @param _fileName the playlist file name
     * @return The loadIntent value
     */
    static Intent createLoadIntent(final Context context, final String _fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // however old its timestamp is. Intents that lack this extra get one day instead, as the
        // default in onHandleIntent.
        Intent result = new Intent("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.LOAD", null, context, Radio262664_PlaylistManager.class);
        result.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME", _fileName);
        result.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }


    /**
     * Loads a playlist file.
     *
     * @param _fileName the file name
     * @param _maxAgeMillisecs the max age, returns null if too old
     * @return the playlist
     */
    private Playlist loadPlaylist(final String _fileName, final long _maxAgeMillisecs) {
        // Returns null unless the load is accepted. The outcome is left in status (FRESH, STALE,
        // NOT_FOUND or ERROR_LOADING), or status stays unchanged when the loader was cancelled;
        // onHandleIntent reports that status in its broadcasts.
        Playlist result = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // while load is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Read before loading, so the age is measured from when the load started.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, _fileName);
                if (!playlistLoader.isCancelled()
                        && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = currentTime - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 ms (one day) and a timestamp
                    // 90,000,000 ms earlier, age exceeds the limit and status becomes STALE. A
                    // negative age, meaning a timestamp in the future, is also STALE. A max age of
                    // 0 or less skips both tests.
                    if (_maxAgeMillisecs > 0L && (age < 0L || age > _maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Gets the status
     * 
     * @return The status
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Returns UNKNOWN when STATUS was never written. A stored string that is not a
        // PlaylistStatus name makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same file name as saveStatus, or the static checks will not see what the
        // worker thread wrote.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Gets the actionPrefix
     * 
     * @return Action Prefix
     */
    public static String getActionPrefix() {
        // Every action and broadcast name used here starts with this prefix, for example prefix +
        // "action.LOAD". The extras use a different prefix.
        return "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.";
    }


    /**
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves a playlist file.
     *
     * @param _playlist the playlist
     * @param _fileName the file name
     */
    private void savePlaylist(final Playlist _playlist, final String _fileName) {
        // A null playlist, a null or empty file name, or an IOException all fall through to
        // ERROR_SAVING and an ERROR broadcast. Success leaves SAVED and sends PLAYLIST_SAVED with
        // the file name.
        try {
            if (_playlist != null && _fileName != null && !"".equals(_fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Wraps the playlist in a loader whose save writes the file. This also replaces
                // the loader that the cancel paths inspect.
                playlistLoader = new Playlist.PlaylistLoader(_playlist);
                if (playlistLoader != null) {
                    playlistLoader.save(this, _fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(_fileName);
                    return;
                } else {
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(_fileName, null);
    }


    /**
     * Sets and stores the status.
     *
     * @param _status The new status
     */
    private void setStatus(final PlaylistStatus _status) {
        // Updates the field first, then persists the value with a synchronous commit, so a
        // readStatus call made after setStatus returns sees the new value.
        status = _status;
        saveStatus("STATUS", _status);
    }


    /**
     * Broadcasts that the playlist was saved.
     *
     * @param _fileName the file name
     */
    private void broadcastPlaylistSaved(final String _fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME", _fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Save the PlaylistStatus
     *
     * @param _status is the current status
     */
    private void saveStatus(final String _key, final PlaylistStatus _status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name, which readStatus turns back into a constant with valueOf.
                // Renaming a PlaylistStatus constant therefore breaks values that are already
                // stored.
                editor.putString(_key, _status.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(final String _fileName, final String _playlistId) {
        // Reads the status field, so callers set the status before calling. The file name and
        // playlist id are added only when they are non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.STATUS", status.name());
        if (_fileName != null) {
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME", _fileName);
        }
        if (_playlistId != null) {
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Checks if is expanding.
     * 
     * @param contextWrapper the context wrapper
     * @return true, if is expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    /**
     * Checks if is loading.
     *
     * @param contextWrapper the context wrapper
     * @return true, if is loading
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, so during an expand
        // isExpanding, isLoading and isSaving all return true.
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    /**
     * Checks if is saving.
     *
     * @param contextWrapper the context wrapper
     * @return true, if is saving
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Stops a loader or expander that is still running.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write in progress is not marked cancelled.
        // Otherwise a pending or running loader is cancelled by setting its state directly. The
        // expander is stopped through cancel() in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /** {@inheritDoc} */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread. Intents are handled one after another, so two jobs never use
        // the loader, expander or status fields at the same time.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so isLoading reports true even
                // for a request that then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which disables the check.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.britero.SaludosyBendiciones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // The cancellation checks come before the result. Any of the three signals
                    // turns the outcome into CANCELLED_LOADING with an ERROR broadcast, even if a
                    // playlist was built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistLoader != null && playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status holds the reason that loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the current playlist with tracks taken from four string-array resources,
                // whose ids arrive as extras, and can then save the result.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a file name that is not the
                    // empty string. A null file name passes this test, and savePlaylist then ends
                    // it as ERROR_SAVING.
                    boolean save = !"".equals(filename)
                                   && intent.getBooleanExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id and title here. It gets
                            // details, options, settings and extras below, before build.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // All four arrays are read by resource id and handed together to
                                // addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.details = playlist.details;
                                expander.options = playlist.options;
                                expander.settings = playlist.settings;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes precedence over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, replace currentPlaylist, broadcast
                        // PLAYLIST_EXPANDED, and only then run the optional save. The save moves
                        // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(
                        "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when an intent arrives, so a CANCEL takes effect while a job is
        // still running on the worker thread instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                // stop any loader or expander that may be running
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                /*
                 * Stop the service and release all resources
                 */
                stopSelf();
            }
        }
        // CANCEL is still passed to super like any other intent; onHandleIntent has no work for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
