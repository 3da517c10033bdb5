/*
 * Runs a playlist screen for audio tracks. It builds or loads the playlist, shows it in a list,
 * and sends play, pause, stop, skip, shuffle and repeat commands to a bound audio service as
 * intents, while a bound cache service handles downloads, deletion and per-item cache status.
 * onStart binds both services and registers local broadcast receivers. The audio connection then
 * adopts or hands over the playlist and runs any pending auto-play, and the cache connection
 * selects the cache file and starts a background sync of item cache states. Loading and expansion
 * happen in a separate playlist manager service that reports back by broadcast, after which the
 * receiver swaps in the new playlist, syncs it to the audio service and redraws the list.
 * Context-menu actions lead to a two-step permission flow for ringtones, sharing, downloads, and a
 * track-info dialog filled by background tasks and callbacks.
 */
package com.britero.SaludosyBendiciones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * track-menu listener, so the adapter calls onTrackSelected and onCreateTrackMenu with the row
 * index of the touched track.
 */
public class Radio262664
        extends AndromoActivity
        implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a ringtone request that was waiting for that permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The progress dialog runs the lookup and the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Preference file opened by getAudioPreferences; setPlaybackMode and setRepeatMode write the
     * shuffle and repeat choices into it.
     */
    protected static final String PREFERENCES_NAME = "com.britero.SaludosyBendiciones.AudioActivity";
    /**
     * The player-state, track and list-position keys are written by saveListPosition into the
     * activity's own getPreferences file, not into the PREFERENCES_NAME file.
     */
    protected static final String PLAYERSTATE_KEY = "playerState";
    private static final String TRACK_KEY = "currentTrack";
    private static final String LIST_POSITION_KEY = "listIndex";
    /**
     * Holds the PlaybackOrder constant name as text, written by setPlaybackMode each time the
     * order changes.
     */
    protected static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one helper when deciding whether the parent
     * screen is reachable.
     */
    private static ParentNavigationHelper parentHelper =
            new ParentNavigationHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are saved in onSaveInstanceState and restored in
     * onCreate, so an open dialog can be refilled after recreation; onPrepareDialog reads them,
     * and showTrackInfo and the callbacks write them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up. Context-menu group 6 sets it before showing the
     * progress dialog, and it is cleared when the lookup ends, fails or is cancelled.
     * onSaveInstanceState stores it so a lookup in progress is known after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Background lookup behind the progress dialog; cancelling the dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because callbacks write it and the UI thread reads it. RemoteInfoCallback stores a
     * stream uri here when no track info came back, and hasNewBadHtml compares against it so the
     * same stream is not queried again.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * being built in place from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service are ready;
     * onCreate always starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept from the options menu so the refresh animation can be started and
     * stopped. It is null when the menu has not been built yet or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate refresh made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from the primary color, and the share fallback
     * text uses it.
     */
    int themeColor = -1;
    // Pending permission request code and the track it applies to.
    private int permissionRequestCode = -1;
    /**
     * Both stay -1 when nothing is pending. Every path that completes or declines the request
     * resets the pair together.
     */
    private int permissionTrackIndex = -1;
    /**
     * Default mode until onStart reads the saved default from PodcastPreferences.
     */
    private PlayMode playlistMode = PlayMode.STREAM;
    /**
     * One Toast reused by showToast, so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * Accent and secondary colors start as this fixed ARGB value until applyToolbarColors resolves
     * them from the toolbar theme or a swatch.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set before bindService returns, so a second onStart does not bind again
     * while onServiceConnected is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag both adds its entry in onCreateTrackMenu and is checked again in
     * onContextItemSelected before that action runs.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    /**
     * Toggled on each blinker tick to alternate the elapsed-time view between shown and hidden.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the UI thread
     * where the dialogs are handled.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both playlist and service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. When connected, it reconciles the screen's playlist with
     * the service's and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; the later steps still
            // null-check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons first, so the controls reflect whatever the
            // service is already doing.
            updateNowPlayingUi();
            // A track of this playlist that was left paused makes the elapsed time blink again, as
            // it does when the Paused broadcast arrives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            // When the service already holds a non-empty playlist that isSame this one, the
            // service's instance is adopted so the list and the player share one current index and
            // state. When the service has no playlist or an empty one, this playlist is handed to
            // it. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // Now that service is bound, we can auto-play.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent wins over autoPlayPending. The early
                    // return skips the track-0 case, and both requests are cleared so neither runs
                    // twice.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Reached only when no explicit track was asked for; it starts the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
            // later calls still go to the old instance.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. It points the service at this screen's cache file, starts a
     * merge of the older cache file if one may exist, then syncs item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Makes "audio_cache.dat" the active cache. If the service already holds a cache under
            // another non-empty name, that cache is registered and written out before switching.
            // With a cache but no filename the switch passes true, and with no cache at all it
            // passes false; the meaning of the flag lies inside switchCache.
            String intoFilename = "audio_cache.dat";
            if (intoFilename.length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!intoFilename.equals(audioCacheService.currentFilename)) {
                        AudioCacheService acs = audioCacheService;
                        if (acs.currentFilename != null
                                && acs.currentFilename.length() > 0) {
                            AudioCacheService.registerCache(acs.currentFilename, acs.currentCache);
                            acs.saveFile(acs.currentFilename);
                            acs.switchCache(intoFilename, false);
                        } else {
                            acs.switchCache(intoFilename, true);
                        }
                    }
                } else {
                    audioCacheService.switchCache(intoFilename, false);
                }
            }

            AudioCacheService cacheService = audioCacheService;

            // Merge the legacy cache file, unless it is known to be missing.
            String cacheFilename = "Radio262664_cache.dat";
            // The "notfound_" flag in the cache service's own preferences marks the older file as
            // missing. When that flag is unset and the file is not already the active cache,
            // AudioCacheLoader is started with merge-and-delete set.
            boolean legacyNotFound = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    legacyNotFound = prefs.getBoolean("notfound_" + cacheFilename, false);
                }
                if (!legacyNotFound && !cacheFilename.equals(cacheService.currentFilename)) {
                    Intent startIntent = new Intent(cacheService, AudioCacheLoader.class);
                    startIntent.putExtra(
                            "com.britero.SaludosyBendiciones.extra.FILENAME", cacheFilename);
                    startIntent.putExtra(
                            "com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(startIntent);
                }
            }
            // Sync needs both the playlist and the cache service, so it is tried here as well as
            // after the playlist view refresh, covering either order of arrival.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The track-info loader is tied to the cache service and is dropped together with it.
            trackInfoLoader = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible. startBlinking and
     * stopBlinking post and remove this tick through the blinker's handler and guard it with its
     * running flag.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service's position, where -1 shows as "0:00".
     * It posts itself again one second later only while the service reports playing, so the
     * updates stop on their own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar; only the text falls back
                    // to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the elapsed-time text is updated, and the repost
                    // goes through that text view.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored. A valid selection starts playback and logs a Radio/Play
        // event; the two getter calls have no effect on the event values.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio262664");
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // The group id encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. For an invalid index no header and no entries are
        // added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The info entry (group 6) is offered only when the item exists; otherwise a
                // generic header is shown and only the permission-gated entries follow.
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, because setAsRingtone refuses TYPE_RINGTONE
            // on devices without a phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                        1,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                        2,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                        3,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                        4,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }

        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio262664_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string array resource for parent
		// navigation.
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}



	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared helper with the "material"
		// style key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Empty body without a super call, so the superclass behaviour for this callback does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen. If the setting is now allowed and a request is
        // pending, the flow goes on to the storage-permission step with the same request code and
        // track. Otherwise the pending pair is dropped.
        if(requestCode==REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(permissionRequestCode!=-1 && permissionTrackIndex!=-1) {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode=-1;
                permissionTrackIndex=-1;
            }
        }
        // Called for every request code, so results meant for the superclass still reach it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service before sending PLAY, so the service always
            // plays this screen's list. The track is the playlist's current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(
                            audioService.getActionPlay(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.britero.SaludosyBendiciones.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.britero.SaludosyBendiciones.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio262664");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getActionPause(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous is delegated to it. Otherwise
                // only the local cursor moves back and the list is redrawn; nothing starts
                // playing.
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getActionPrevious(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }

            } else if (id == R.id.next) {
                // Same split as previous. The local fallback advances with MANUAL mode, so the
                // playlist can tell a user skip from an automatic advance.
                if (isPlayingPlaylist()) {
                    startService(
                            new Intent(
                                    audioService.getActionNext(),
                                    null,
                                    this,
                                    audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL, including shuffle, switches to SEQUENTIAL, so
                // the button toggles between the two and shows the matching toast.
                if (resolvePlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackMode(
                            Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackMode(
                            Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode
                // counts as OFF, so a tap asks for ONE_TRACK, although setRepeatMode can then
                // update only the service and the preference.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 marks an item that did not
        // come from that menu, so it goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 pick ringtone, notification or alarm. When system settings cannot
                // be written yet, permission for that is asked first. For example, choosing
                // notification on track 4 goes through requestWriteSettingsPermission(2, 4), the
                // settings screen, onActivityResult, requestRingtonePermission(2, 4) and finally
                // setAsRingtone(4, TYPE_NOTIFICATION).
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Sharing sends a plain-text ACTION_SEND built from the item's label; a
                        // missing playlist or item gives a toast and no intent.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem itemAt = this.playlist.getItem(index);
                            if (itemAt != null) {
                                String subject = this.buildTrackLabel(itemAt);
                                // If the label comes out empty, the share text falls back to the
                                // listening_to string filled with the short call letters.
                                if (subject.length() == 0) {
                                    subject = getString(
                                            R.string.listening_to,
                                            AndromoCommon.getShortCallLetter(
                                                    this,
                                                    this.themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Fire the intent, if it's not null
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play. A PLAY intent for this track is wrapped in a PendingIntent
                // and handed to the cache service, which fires it when the file is ready. Live
                // streams and items that cannot be downloaded are skipped.
                case 11:
                    // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. An existing
                            // PendingIntent with an equal intent and the same code would be reused
                            // with flags 0, keeping its old extras such as an earlier track index.
                            final int RESPONSE_REQUEST_CODE = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent responseIntent =
                                    new Intent("com.britero.SaludosyBendiciones.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            responseIntent.putExtra(
                                    "com.britero.SaludosyBendiciones.extra.TRACK_INDEX",
                                    index);
                            responseIntent.putExtra(
                                    "com.britero.SaludosyBendiciones.extra.PLAYER_TYPE",
                                    3);
                            // The extras let the audio service find or reload this playlist when
                            // the deferred PLAY fires: its id, the manager's action prefix, the
                            // track title, and a PendingIntent that asks the manager to load the
                            // saved playlist file.
                            if (playlist != null) {
                                responseIntent.putExtra(
                                        "com.britero.SaludosyBendiciones.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            responseIntent.putExtra(
                                    "com.britero.SaludosyBendiciones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio262664_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                responseIntent.putExtra(
                                        "com.britero.SaludosyBendiciones.extra.TITLE", title);
                            }
                            final Intent loadPlaylist =
                                    Radio262664_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio262664_playlist.json");
                            responseIntent.putExtra(
                                    "com.britero.SaludosyBendiciones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadPlaylist,
                                            0));
                            PendingIntent autoPlayResponse =
                                    PendingIntent.getService(
                                            this,
                                            RESPONSE_REQUEST_CODE,
                                            responseIntent,
                                            0);
                            if (autoPlayResponse != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // service is started with a DOWNLOAD intent carrying the uri, the
                                // autoplay flag and the same PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(
                                            audioItem.uri,
                                            false,
                                            true,
                                            autoPlayResponse);
                                } else {
                                    // Schedule service to start download,
                                    // and indicate that playback should start
                                    // when it has finished.
                                    Intent downloadIntent = new Intent(
                                            "com.britero.SaludosyBendiciones.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.AUTOPLAY_INTENT",
                                            autoPlayResponse);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio262664");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queue a download for caching only. It has the same live-stream and downloadable
                // checks as group 11, and the autoplay flag is false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Queue audio file for download and caching
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.britero.SaludosyBendiciones.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.britero.SaludosyBendiciones.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.britero.SaludosyBendiciones.extra.AUTOPLAY",
                                        false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancel needs a bound cache service, because the item's status is read from its
                // current cache. Only QUEUED or DOWNLOADING items are cancelled, by sending
                // FileDownloader the uri, a timestamp and the active cache filename.
                case 13:
                    if (this.playlist != null
                            && this.audioCacheService != null) {
                        // Cancel pending download
                        AudioItem itemAt = this.playlist.getItem(index);
                        if (itemAt != null) {
                            AudioCacheService cacheService =
                                    this.audioCacheService;
                            final String fromUri = itemAt.uri;
                            if (cacheService.currentCache != null
                                    && fromUri != null && fromUri.length() > 0) {
                                CacheItem.Status status =
                                        cacheService.currentCache.getStatus(fromUri);
                                if (status == CacheItem.Status.QUEUED
                                        || status == CacheItem.Status.DOWNLOADING) {
                                    Intent cancelIntent = new Intent(
                                            "com.britero.SaludosyBendiciones.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService
                                                    .getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.FROM_URI",
                                            fromUri);
                                    cancelIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra(
                                            "com.britero.SaludosyBendiciones.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }

                            }
                        }
                    }
                    break;
                // Both groups simply play the chosen track and log a Play event.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio262664");
                    break;
                // Pause applies only when the service plays this same playlist and the chosen
                // index is its current track; otherwise the entry does nothing.
                case 16:
                    if (audioService != null
                            && this.playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (this.playlist.isSame(servicePlaylist)) {
                            // Playlist is same as the one that is playing
                            if (this.playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                startService(
                                        new Intent(
                                                audioService.getActionPause(),
                                                null,
                                                this,
                                                audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Stop has the same guard as pause: same playlist and current track.
                case 17:
                    if (audioService != null
                            && this.playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (this.playlist.isSame(servicePlaylist)) {
                            // Playlist is same as the one that is playing
                            if (this.playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                startService(
                                        new Intent(
                                                audioService.getActionStop(),
                                                null,
                                                this,
                                                audioService.getClass()));
                            }
                        }
                    }
                    break;
                // Reset the saved progress of a track to 0. The current track on the service's
                // playlist is also stopped, and the progress is cleared when a cache service is
                // bound. Any other track is changed only through a bound cache service. The list
                // is redrawn only when something changed.
                case 18:
                    boolean changed = false;
                    if (this.audioService != null
                            && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        if (this.playlist.isSame(servicePlaylist)
                                && this.playlist.isCurrentIndex(index)) {
                            // The track is the one that is playing
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(
                                        this.playlist.getUri(index),
                                        0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete cache
                    if (this.playlist != null) {
                        AudioItem itemAt = this.playlist.getItem(index);
                        if (itemAt != null) {
                            // Without a bound cache service, deletion is requested through a
                            // DELETE intent; with one, it is called directly.
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.britero.SaludosyBendiciones.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.britero.SaludosyBendiciones.extra.FROM_URI",
                                        itemAt.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteFile(itemAt.uri);
                            }
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem itemAt = this.playlist.getItem(index);
                        if (itemAt != null) {
                            // The pending item is stored before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to pick and start
                            // the right lookup.
                            this.pendingTrack = itemAt;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports true, even when its permission flag made it do
            // nothing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager is fetched before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        // Set toolbar title text
        setToolbarTitle(R.string.Radio262664_activity_title);

        // The stub is replaced with the radio controls layout. NO_ID keeps the stub's own id on
        // the inflated root, so the later music_controls lookup in onToolbarSwatchReady finds the
        // controls. A null result hides the stub.
        ViewStub musicControls =
                (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedLayout = musicControls.inflate();
            if (inflatedLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Button references are cached. updatePlayPauseButtons repeats the same lazy lookup, so
        // either order of calls works.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) this.stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unset marker.
        if (this.themeColor == -1) {
            this.themeColor = AndromoCommon.getPrimaryColor(this);
        }

        boolean showingInfo = false;

        // Restores the dialog fields, status text and refresh flags. A saved pendingTrack means a
        // lookup was in progress, which counts as showing info for the playlist age choice below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml =
                    savedInstanceState
                            .getString("LastBad7Html");
            this.pendingTrack =
                    (AudioItem) savedInstanceState
                            .getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingInfo = true;
            }
            this.trackInfoTitle =
                    savedInstanceState
                            .getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState
                            .getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState
                            .getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState
                            .getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState
                            .getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState
                            .getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt(
                            "TrackInfoScrollY", 0);
            this.statusText =
                    savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                    savedInstanceState
                            .getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState
                            .getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play request is read here, but playback waits until both the playlist and
            // the service exist.
            this.autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading, the playlist is not requested again here; its
        // broadcast delivers the result.
        if (!Radio262664_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                // An expandable playlist is loaded from its saved file. The age limit is 0 while
                // track info is shown or pending, otherwise one day: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                needRefreshAction = true;
                // Load existing playlist, or expand new one
                long maxAge =
                        ( this.showingTrackInfo || showingInfo ) ? 0
                                : ( 1000 * 60 * 60 * 24 );
                loadPlaylist(
                        maxAge);
            } else {
                // A playlist that cannot be expanded is built right away from four parallel
                // string-array resources, one entry per track.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.source = "Radio262664/radio_playlist_1";
                // Build the playlist directly from the bundled track arrays.
                String[] TRACK_FILES;
                String[] TRACK_TITLES;
                String[] TRACK_DESCRIPTIONS;
                String[] TRACK_TYPES;

                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                Resources res = this.getResources();
                TRACK_FILES =
                        res.getStringArray(R.array.Radio262664_track_files);
                TRACK_TITLES =
                        res.getStringArray(R.array.Radio262664_track_titles);
                TRACK_DESCRIPTIONS =
                        res.getStringArray(R.array.Radio262664_track_descriptions);
                TRACK_TYPES =
                        res.getStringArray(R.array.Radio262664_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                // Breaking out of this label on CANCELLED skips the timestamp and DONE steps and
                // leaves the expander in its cancelled state.
                expand:
                {
                    // Test for null and all the same length.
                    if (TRACK_FILES != null && TRACK_TITLES != null
                            && TRACK_DESCRIPTIONS != null
                            && TRACK_TYPES != null
                            && (TRACK_FILES.length == TRACK_TITLES.length)
                            && (TRACK_FILES.length == TRACK_DESCRIPTIONS.length)
                            && (TRACK_FILES.length == TRACK_TYPES.length)) {
                        // Reached only when all four arrays exist and have the same length. With,
                        // for example, 3 files and only 2 descriptions, items stays null but the
                        // expander is still marked DONE with a timestamp.
                        expander.items =
                                new ArrayList<AudioItem>(TRACK_FILES.length);
                        int count = TRACK_FILES.length;
                        for (int i = 0; i < count; i++) {
                            // A cancelled expansion leaves the playlist unfinished.
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expand;
                            }
                            String url = TRACK_FILES[i];
                            // Each track type string must be a TrackType constant name; valueOf
                            // throws IllegalArgumentException for any other string.
                            final AudioItem.TrackType trackType =
                                    AudioItem.TrackType.valueOf(TRACK_TYPES[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = url;
                            builder.title = TRACK_TITLES[i];
                            builder.description = TRACK_DESCRIPTIONS[i];
                            builder.type = trackType;
                            AudioItem item = builder.build();

                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }

                // On a new instance both playlist and audioService are still null here, so
                // resolvePlaybackMode returns SEQUENTIAL. Repeat always starts OFF.
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.playbackOrder = this.resolvePlaybackMode();
                expander.repeatMode =
                        Playlist.RepeatMode.OFF;
                // The playlist id is this activity's class name; expandPlaylist uses the same id.
                expander.id = this.getClass().getName();
                this.playlist = expander.build();

                // Installs the adapter, restores the scroll position, and tries cache sync and
                // auto-play, which wait for the services if they are not bound yet.
                this.refreshPlaylistView();
            }
        } else {
            // During a load already in progress, the refresh flags are rebuilt from
            // Playlist.isExpandable only when there is no saved state to restore them from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this);
            }
            if (Radio262664_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme attribute until a
        // swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog inflates its own view and keeps it in trackInfoView. onPrepareDialog
            // fills that view, and onSaveInstanceState reads its scroll position. Both OK and
            // cancel clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder =
                        builder.setTitle(R.string.track_info_dialog_title)
                                .setView(this.trackInfoView);

                builder =
                        builder.setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    final public void onClick(
                                            DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                });
                builder =
                        builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    final public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;

            // Indeterminate progress dialog. Cancelling it stops the running lookup, forgets the
            // pending item, and removes the dialog so the next showDialog builds a new one; if no
            // task is set, cancelling changes nothing.
            case DIALOG_PROGRESS:
                ProgressDialog progress =
                        new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            final public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with an icon only when shareInActionBar is
        // set; otherwise it is removed from the menu.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept, with a stored reference for the animations, only for
        // expandable playlists. An animation asked for before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                // If we're still expanding the playlist,
                // start the action bar menu animation.
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Menu creation finishes through the superclass's three-argument variant with the
        // inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }




    @Override
    public void onDelayedAdLoad() {
        // Once the superclass has finished its delayed ad work, the banner is loaded into the
        // content ad layout.
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any lookup and drops references, so late callbacks do not act on the old pending
        // item or service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int menuId = menuItem.getItemId();
        switch (menuId) {
            case R.id.goto_current_track:

                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion, because refreshPlaylistView
                // restores it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio262664");
                handled = true;
                break;
            case R.id.share:
                String subject = "";
                // Share text from an active service: the now-playing text inside listening_to,
                // unless it is the no_track placeholder, then a space and the item uri when the
                // link can be shared. Without an active service, the playlist's current item is
                // used when one is selected.
                if (this.audioService != null
                        && this.audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isLinkShareable()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += item.uri;
                    }
                } else if (this.playlist != null
                        && this.playlist.getCurrentIndex() != -1) {
                    subject = buildTrackLabel(this.playlist.getCurrentItem());
                }
                // Fallback when nothing else produced text: listening_to filled with the short
                // call letters for the theme color.
                if (subject.length() == 0) {
                    subject = getString(
                            R.string.listening_to,
                            AndromoCommon.getShortCallLetter(
                                    this,
                                    this.themeColor));
                }

                Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass's onOptionsItemSelected
            // still runs after the change.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop sends the service's stop action when connected and counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position, player state and current track are saved each time the screen leaves the
        // foreground.
        this.saveListPosition();

        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView nameText;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is filled only while showingTrackInfo is set and the view exists.
                // Each optional section shows its heading, divider line and text only when its
                // value is non-empty, and all three are hidden together otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.title_text);
                    if (nameText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        nameText.setText(this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                                : this.getString(R.string.track_has_no_title));
                    }
                    View heading =
                            this.trackInfoView
                                    .findViewById(R.id.artist_heading);
                    View divider =
                            this.trackInfoView
                                    .findViewById(R.id.artist_line);
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null
                            && this.trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (nameText != null) {
                            nameText.setText(this.trackInfoArtist);
                            nameText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (nameText != null) {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            this.trackInfoView
                                    .findViewById(R.id.album_heading);
                    divider =
                            this.trackInfoView
                                    .findViewById(R.id.album_line);
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null
                            && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (nameText != null) {
                            nameText.setText(this.trackInfoAlbum);
                            nameText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (nameText != null) {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            this.trackInfoView
                                    .findViewById(R.id.year_heading);
                    divider =
                            this.trackInfoView
                                    .findViewById(R.id.year_line);
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.year_text);
                    if (this.trackInfoYear != null
                            && this.trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (nameText != null) {
                            nameText.setText(this.trackInfoYear);
                            nameText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (nameText != null) {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            this.trackInfoView
                                    .findViewById(R.id.shoutcast_heading);
                    divider =
                            this.trackInfoView
                                    .findViewById(R.id.shoutcast_line);
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null
                            && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (nameText != null) {
                            nameText.setText(this.trackInfoShoutcast);
                            nameText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (nameText != null) {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                    heading =
                            this.trackInfoView
                                    .findViewById(R.id.description_heading);
                    divider =
                            this.trackInfoView
                                    .findViewById(R.id.description_line);
                    nameText =
                            (TextView) this.trackInfoView
                                    .findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null
                            && this.trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (nameText != null) {
                            nameText.setText(this.trackInfoDescription);
                            nameText.setVisibility(View.VISIBLE);

                            // The restored scroll offset is posted rather than applied at once, so
                            // it runs after the pending layout of the refilled text.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (nameText != null) {
                            nameText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // onPrepareDialog runs on every showDialog, so each time the progress dialog is shown
            // it starts a new lookup for pendingTrack.
            case DIALOG_PROGRESS:
                final AudioItem selected = this.pendingTrack;
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        // A live stream whose uri equals the remembered bad one skips the network
                        // query and shows only playlist details. Any other stream is queried by
                        // RemoteInfoTask.
                        if (!hasNewBadHtml(selected.uri)) {
                            this.showTrackInfo(
                                    selected,
                                    ResolvedTrack.empty());
                        } else {
                            this.pendingTrack = selected;
                            RemoteInfoCallback callback =
                                    new RemoteInfoCallback(this, selected);
                            RemoteInfoTask task =
                                    new RemoteInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{selected.uri});
                        }
                    } else {
                        this.pendingTrack = selected;
                        AssetInfoCallback callback =
                                new AssetInfoCallback(this, selected);
                        // Bundled asset tracks are opened as AssetFileDescriptors; other tracks
                        // are read by uri through LocalInfoTask. Both report to the same
                        // AssetInfoCallback.
                        if (selected.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String assetPath = selected.uri;
                                String containingFolder =
                                        this.playlist.folder;
                                // Asset paths are relative to the playlist folder when one is set,
                                // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                                if (containingFolder != null
                                        && !"".equals(containingFolder)) {
                                    assetPath =
                                            containingFolder + "/" + assetPath;
                                }
                                // Open the asset as an AssetFileDescriptor for the task.
                                AssetFileDescriptor descriptor =
                                        this.getAssets().openFd(
                                                assetPath);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and a
                                // posted AssetFailedRunnable shows the details the playlist
                                // already has.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new AssetFailedRunnable(
                                            this,
                                            selected));
                                }
                            }
                        } else {
                            LocalInfoTask task =
                                    new LocalInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(new String[]{selected.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and an error toast
                    // shown by a posted runnable.
                    if (this.handler != null) {
                        this.handler.post(new MissingItemRunnable(
                                this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch(requestCode) {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, matching
            // the context-menu groups.
            case 1: {
				/*
				 * If request is cancelled, the result arrays are empty.
				 */
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the pending pair stored when the request was
                    // made.
                    setAsRingtone(this.permissionTrackIndex,RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
				/*
				 * If request is cancelled, the result arrays are empty.
				 */
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
				/*
				 * If request is cancelled, the result arrays are empty.
				 */
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionTrackIndex,RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            }
        }
        // The pending pair is cleared after any result, whether granted, denied or cancelled.
        this.permissionRequestCode=-1;
        this.permissionTrackIndex=-1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back to an expandable playlist, the banner is reset and the manager's saved
        // status picks the action: EXPANDED expands again, SAVED reloads a file up to one day old,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdBannerHelper.resetBanner();
            PlaylistStatus status =
                    Radio262664_PlaylistManager.readStatus(this);
            // Asynchronously (re)expand the playlist
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save items not persisted in SharedPreferences
        if (this.pendingTrack != null) {
            // Only state that is not kept in SharedPreferences goes into the bundle; list position
            // and modes live in preferences.
            savedInstanceState.putParcelable(
                    "GettingTrackInfo",
                    this.pendingTrack);
        }
        savedInstanceState.putString(
                "LastBad7Html",
                this.lastBadHtml);
        savedInstanceState.putBoolean(
                "ShowingTrackInfo",
                this.showingTrackInfo);
        // The dialog's scroll offset is read live from its view only while the info dialog is
        // showing; otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                        "TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(
                "TrackInfoTitle",
                this.trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum",
                this.trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist",
                this.trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear",
                this.trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast",
                this.trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription",
                this.trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                this.progressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction",
                this.needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable",
                this.playlistExpandable);
        savedInstanceState.putString(
                "StatusText",
                this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read again on every start, so changes made elsewhere take
        // effect.
        this.playlistMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with a START intent marked with player type 3, only when not
        // already bound or binding.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.britero.SaludosyBendiciones.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.britero.SaludosyBendiciones.extra.PLAYER_TYPE", 3);

            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it every time, which keeps the
        // pair balanced.
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when null. onStop unregisters and nulls
        // them, so registrations never pile up.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.britero.SaludosyBendiciones.broadcast.STATE_CHANGED");
            filter.addAction("com.britero.SaludosyBendiciones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.britero.SaludosyBendiciones.broadcast.POSITION_CHANGED");
            filter.addAction("com.britero.SaludosyBendiciones.broadcast.TRACK_CHANGED");
            filter.addAction("com.britero.SaludosyBendiciones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.britero.SaludosyBendiciones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.britero.SaludosyBendiciones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        this.ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        this.playlistReceiver,
                        filter);
            }
        }

        // The controls are refreshed at once when the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless a save is already in progress.
        if (playlistExpandable &&
                !Radio262664_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved on stop unless the manager is already saving.
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds if a bind was made or is pending, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    this.audioReceiver);
            this.audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    this.playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped, so they are looked up again. A null
        // trackTitleView also makes updateNowPlayingUi set the title from the service on the next
        // start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh action and clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColorSwatch, int accentColorSwatch) {

        // -1 means no primary swatch: the controls keep their background, but the accent color is
        // still applied.
        if (primaryColorSwatch != -1) {
            this.toolbarColor = primaryColorSwatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(accentColorSwatch);

    }

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    private void applyToolbarColors(int newAccentColor) {
        // -1 asks for the accent from the toolbar theme attribute. When that attribute is missing,
        // the current accent is kept unchanged.
        if (newAccentColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                newAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, theme));
                this.accentColor = newAccentColor;
            }
        } else {
            this.accentColor = newAccentColor;
        }

        // The secondary color starts equal to the accent and is replaced by the theme's derived
        // value when the toolbar theme is set.
        this.secondaryColor = this.accentColor;
        // Adjust based on activity attributes
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, theme), this.accentColor);
        }

        // The accent tints the play, pause and stop images and colors the title and elapsed-time
        // text.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Builds the share label. A titled item becomes "title (album, artist, year)" using only the
     * non-empty parts, for example title Morning, album Live and artist Choir give "Morning (Live,
     * Choir)". A shareable uri is appended after a space, and the result is placed inside the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String alb = item.album;
                String art = item.artist;
                String yr = item.year;
                boolean hasAlb = alb != null && alb.length() > 0;
                boolean hasArt = art != null && art.length() > 0;
                boolean hasYr = yr != null && yr.length() > 0;
                if (hasAlb || hasArt || hasYr) {
                    String s = name + " (";
                    if (hasAlb) {
                        s += alb;
                        if (hasArt) {
                            s += ", " + art;
                        }
                        if (hasYr) {
                            s += ", " + yr;
                        }
                    } else if (hasArt) {
                        s += art;
                        if (hasYr) {
                            s += ", " + yr;
                        }
                    } else if (hasYr) {
                        s += yr;
                    }
                    s += ")";
                    name = s;
                }
                if (item.isLinkShareable()) {

                    if (name.length() > 0) name += " ";
                    name += item.uri;
                }
            } else {
                // An untitled item falls back to its uri, or to an empty name when the uri is
                // missing too.
                String s = item.uri;
                if (s != null && s.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            }
            return getString(R.string.listening_to, name);
        } else {
            // A null item still produces the listening_to string, filled with an empty name.
            return getString(R.string.listening_to, "") ;
        }
    }

    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // Stores the request so that onRequestPermissionsResult, and the rationale dialog, know
        // which type and track to apply.
        this.permissionRequestCode=requestCode;
        this.permissionTrackIndex=trackIndex;

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation is shown first. OK requests the
            // storage permission with the stored code, and cancel or dismiss drops the request.
            // Otherwise the permission is requested directly with the same code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio262664.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Radio262664.this.permissionRequestCode);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio262664.this.permissionRequestCode=-1;
                                Radio262664.this.permissionTrackIndex=-1;
                            } break;
                            default: {
                                Radio262664.this.permissionRequestCode=-1;
                                Radio262664.this.permissionTrackIndex=-1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio262664.this.permissionRequestCode=-1;
                        Radio262664.this.permissionTrackIndex=-1;
                    }
                };
                showPermissionDialog(this.getString(R.string.file_save_permission_request),listener,cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);

            }
        } else {
            // With storage access already granted, the type is applied at once and the pending
            // pair is cleared; unknown request codes do nothing.
            switch(requestCode) {
                case 1: {
                    this.setAsRingtone(trackIndex,RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    this.setAsRingtone(trackIndex,RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    this.setAsRingtone(trackIndex,RingtoneManager.TYPE_ALARM);
                } break;
                default: {
                }
            }
            this.permissionRequestCode=-1;
            this.permissionTrackIndex=-1;
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file with the given age limit. The
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
        // leads to expandPlaylist.
        Intent intent = new Intent(
                "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.LOAD",
                null,
                this,
                Radio262664_PlaylistManager.class);
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME",
                "Radio262664_playlist.json");
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void showTrackInfo(
            final AudioItem item, final ResolvedTrack track) {
        // The task and pending item are cleared at once, and the dialog work is posted to the
        // UI-thread handler, because the callbacks that call this may not run on that thread.
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                final public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // A real ResolvedTrack is told apart from the shared empty instance by
                    // identity. The title becomes the item title, a blank line, then the song
                    // title; the status block lists online or offline, listeners, peak, maximum
                    // and bitrate.
                    if (track != null && track != ResolvedTrack.empty()) {
                        String NL = System.getProperty("line.separator");
                        String title;
                        if (track.getSongTitle().length() > 0) {
                            title = item.title + NL + NL + track.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String broadcasting;
                        // Any non-zero streamStatus counts as online.
                        if (track.streamStatus != 0) {
                            broadcasting = getString(R.string.metadata_status_online);
                        } else {
                            broadcasting = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = broadcasting + NL
                                + getString(
                                R.string.metadata_current_listeners,
                                track.currentListeners,
                                track.uniqueListeners) + NL
                                + getString(
                                R.string.metadata_peak_listeners,
                                track.peakListeners) + NL
                                + getString(
                                R.string.metadata_max_listeners,
                                track.maxListeners) + NL
                                + getString(
                                R.string.metadata_bitrate,
                                track.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so values from an earlier lookup do not
                    // show for this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setPlaybackMode(Playlist.PlaybackOrder mode, String message) {
        // The order is applied to both the local and the service playlists and saved with commit,
        // which writes synchronously, so it survives restarts.
        if (this.playlist != null) {
            this.playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter, to the local playlist field, and to the
     * "REPEAT_MODE" preference. Loaded or expanded playlists are reset to OFF by the manager
     * receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode,final int trackIndex) {
        this.permissionRequestCode=requestCode;
        this.permissionTrackIndex=trackIndex;

        // OK opens the system write-settings screen for this package, and the answer returns
        // through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel or dismiss drops the
        // pending request.
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.britero.SaludosyBendiciones"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio262664.this.permissionRequestCode=-1;
                        Radio262664.this.permissionTrackIndex=-1;
                    } break;
                    default: {
                        Radio262664.this.permissionRequestCode=-1;
                        Radio262664.this.permissionTrackIndex=-1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio262664.this.permissionRequestCode=-1;
                Radio262664.this.permissionTrackIndex=-1;
            }
        };

        showPermissionDialog(this.getString(R.string.write_settings_permission_request),listener, cancelListener);
    }

    private void showPermissionDialog(String message,final DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // The same listener handles OK and Cancel and tells them apart by the button id it
        // receives.
        builder.setMessage(message).setPositiveButton(android.R.string.ok,clickListener).setNegativeButton(android.R.string.cancel,clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setAsRingtone(final int index, int type) {
        // The checks run in order: external storage mounted, playlist present, valid index, not a
        // live stream, and telephony when the type is TYPE_RINGTONE. Each failure shows its own
        // toast. On success SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony()
                                && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.britero.SaludosyBendiciones.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.britero.SaludosyBendiciones.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.britero.SaludosyBendiciones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing and its playlist isSame this one; in
        // every other case play is shown. For example, while the service plays another playlist,
        // this screen shows play.
        boolean present = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {

            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (present) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (present) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param url The stream url to test
     * @return true if the url is not null and differs from the last bad url
     */
    private boolean hasNewBadHtml(String url) {
        return ( url != null && !url.equals(this.lastBadHtml) );
    }

    private boolean cachedFileExists(String filename) {
        // False when the cache service is unbound or the name is empty. Otherwise the file path is
        // resolved by the cache service and checked on disk; CacheSyncTask calls this from its
        // background thread.
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(filename)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text, and its text is then replaced for each
            // message.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String source) {
        // The view is looked up lazily, because onStop can drop other cached views and this may
        // run before the controls exist.
        if (this.currentTimeView == null) {
            this.currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(source);
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The playlist cursor moves even when nothing can be played, for example with no
            // service connected.
            this.playlist.setCurrentIndex(index);
        }
        // The item is fetched through the adapter, so the index must be valid for the list being
        // shown.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
                // The playlist is handed over before PLAY so the service plays this list at the
                // requested index.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoResume(false);
                Intent intent =
                        new Intent(
                                this.audioService.getActionPlay(),
                                null,
                                this,
                                this.audioService.getClass());
                intent.putExtra(
                        "com.britero.SaludosyBendiciones.extra.TRACK_INDEX",
                        index);

                startService(intent);

                // Clearing the cached title view makes updateNowPlayingUi set the title from the
                // service again.
                this.trackTitleView = null;
                // When the service is not bound, it is bound again with the same PLAY intent.
                // Otherwise the controls are refreshed immediately.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(
                            intent,
                            this.audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    this.updateNowPlayingUi();
                }
            }
        }
    }

    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                // Only the alarm, notification and ringtone types have names; setAsRingtone's
                // callers pass only these three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(nameId);
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText as well, so onSaveInstanceState can save it and the stop
        // handlers can compare against it.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four track resource arrays and save
        // the result. The template below, with source, modes and id, is passed through the
        // manager's static holder, and the refresh animation runs until PLAYLIST_EXPANDED or an
        // expansion error arrives.
        Intent intent = new Intent(
                "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio262664_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.source = "Radio262664/radio_playlist_1";
        expander.expansionMode =
                Playlist.ExpansionMode.AUTOMATIC;
        expander.playbackOrder = this.resolvePlaybackMode();
        expander.repeatMode =
                Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio262664_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio262664_track_files);
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio262664_track_titles);
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio262664_track_descriptions);
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio262664_track_types);
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME",
                "Radio262664_playlist.json");
        intent.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event", because "Radio" in lower case is "radio".
        return "Radio".toLowerCase() + "_event";
    }

    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so the list keeps its
        // view state.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new TrackListAdapter(
                            this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter =
                    (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll is restored after the data change, and cache sync restarts for the new items.
        this.restoreListPosition();
        startCacheSync();
        if (this.playlist != null
                && this.audioService != null) {
            // Start playing right away if service says it should upon return.
            if (this.autoPlayTrack >= 0) {
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. A track of this playlist that is playing or paused is not restarted.
                // Either way the request is used up.
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean samePlaylist =
                        this.playlist.isSame(servicePlaylist);
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean samePlaylist = this.playlist.isSame(servicePlaylist);
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Brings the playlist's cache entries up to date once both the playlist and the bound cache
     * service are there; a sync still running for an earlier playlist is cancelled.
     */
    private void startCacheSync() {
        // Needs both the playlist and the cache service; when either is missing, the call does
        // nothing and a later call runs the sync.
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services through this field, so it is set before
            // execute.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
    }

    private Playlist.PlaybackOrder resolvePlaybackMode() {
        // Prefers the local playlist's order, then the service's order, and falls back to
        // SEQUENTIAL.
        Playlist.PlaybackOrder mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Reads from the activity's own preference file; with no saved value the list scrolls
            // to the top.
            int listIndex = prefs.getInt(LIST_POSITION_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1, when no item is fully visible or the list is empty, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, index);
                    // Also save the player state and current track.
                    if (this.playlist != null) {
                        // The player state name and current index are saved only when a playlist
                        // exists.
                        editor.putString(
                                PLAYERSTATE_KEY,
                                this.playlist.playerState.name());
                        editor.putInt(
                                TRACK_KEY,
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service's playlist isSame this one, whether it is playing, paused or
        // stopped.
        boolean playing = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (this.playlist.isSame(servicePlaylist)) {
                playing = true;
            }
        }
        return playing;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before API 23 there is no per-app write-settings permission, so it counts as granted.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            canWriteSettings=Settings.System.canWrite(this);
        } else {
            canWriteSettings=true;
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE counts
        // as none.
        return ( ( manager == null ) ||
                ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) );
    }

    /**
     * Checks external storage
     *
     * @return true if the external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Without the menu item, the request is kept in progressWhenReady for onCreateOptionsMenu
        // to replay.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                    this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void stopBlinking() {
        // Removes the pending tick and leaves the time view visible; it does nothing until the
        // time view has been looked up.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            TitleBlinker blinker = this.titleBlinker;
            blinker.handler.removeCallbacks(blinker.tick);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.titleBlinker != null) {
            TitleBlinker blinker = this.titleBlinker;
            // The running flag keeps repeated calls from posting the tick more than once.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's
     * current track selected when the playlists differ.
     */
    private void syncPlaylist(Playlist loaded) {
        // When the service has no playlist, the loaded one is handed over directly. Otherwise the
        // screen's current playlist is first compared with the service's, by identity or field by
        // field.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = this.playlist;
                boolean equal = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        // Any differing field, including timestamp and items, makes the two count
                        // as different.
                        if (!ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.expansionMode, current.expansionMode)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playbackOrder, current.playbackOrder)
                                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)) {
                            equal = false;
                        }
                    } else {
                        equal = false;
                    }
                }
                if (!equal) {
                    // When they differ and the service's playlist is not the same list as the
                    // loaded one, the method returns without handing over, so the service keeps
                    // playing its own list.
                    if (!servicePlaylist.isSame(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item there is the one actually playing.
                    // Otherwise the loaded items are searched for the playing item, first by
                    // equals and then by case-insensitive uri. For example, a playing uri at
                    // position 2 that moved to position 5 gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (loaded.items != null) {
                                int size = loaded.items.size();
                                for (int position = 0; position < size; position++) {
                                    if (currentItem.equals(loaded.items.get(position))) {
                                        index = position;
                                        break;
                                    }
                                }
                            }
                            // Fall back to matching by uri.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (loaded.items != null && uri != null) {
                                    int size = loaded.items.size();
                                    for (int position = 0; position < size; position++) {
                                        if (uri.equalsIgnoreCase(loaded.items.get(position).uri)) {
                                            index = position;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's own cursor
                    // as it is.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's state, so the list shows the right
                // playing or paused marks.
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Updates the now-playing views from the audio service.
     */
    private void updateNowPlayingUi() {
        // Acts only when the service's playlist isSame this one, so another screen's playback does
        // not overwrite these controls.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                // The title comes from the service only when the title view reference was cleared;
                // broadcasts update it in other cases.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // The one-second progress loop starts only while playing and once the time view
                // exists.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    /*
                     * Add callback to update progress once per second when
					 * playing.
					 */
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent savePlaylist = new Intent(
                "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.SAVE",
                null,
                this,
                Radio262664_PlaylistManager.class);
        savePlaylist.putExtra(
                "com.britero.SaludosyBendiciones.PlaylistManager.extra.FILENAME",
                "Radio262664_playlist.json");
        // The playlist travels through the manager's static holder, and the intent names only the
        // file.
        Radio262664_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylist);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.britero.SaludosyBendiciones.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.britero.SaludosyBendiciones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistMatches = false;
                // Checked before the playlist is replaced, so it compares the service's playlist
                // with the old one. A service with no playlist also counts as a match.
                if (audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame(
                        playlist ) )) {
                    playlistMatches = true;
                }
                // Loaded playlists always get repeat OFF and keep the current playback order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = resolvePlaybackMode();
                Playlist loaded = Radio262664_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // After syncing and redrawing, the playlist with these modes is saved back to
                    // its file.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    // When the service was on the old playlist, or had none, it is moved to the
                    // new instance so its later advances follow the list on screen.
                    if (playlistMatches) {
                        // Start playing service again, if it was already
                        // playing, and we're still in playlist mode.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if (
                    "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                            .equals(action)) {
                // No usable saved playlist, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if (
                    "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action)) {
                // Same swap as for a loaded playlist but without saving, because the manager was
                // asked to save after expanding. The refresh animation stops even when no playlist
                // came back.
                boolean playlistMatches = false;
                if (audioService != null
                        && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame(
                        playlist ) )) {
                    playlistMatches = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder order = resolvePlaybackMode();
                Playlist loaded =
                        Radio262664_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistMatches) {
                        // Start playing service again, if it was already
                        // playing, and we're still in playlist mode.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // changes anything, by stopping the refresh animation.
                String status =
                        intent.getStringExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist isSame this one, so another
            // list's playback does not move these controls.
            if (!isPlayingPlaylist()) return;

            String state;
            if ("com.britero.SaludosyBendiciones.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.STATE");
                intent.getIntExtra("com.britero.SaludosyBendiciones.extra.PLAYER_TYPE", 0);
                AudioService.State playerState = AudioService.State.valueOf(state);
                switch (playerState) {
                    // Preparing shows the new title, shows pause, stops blinking and zeroes the
                    // seek bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and shows play. The title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so each row's playing mark follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.britero.SaludosyBendiciones.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast, defaulting to 0, and goes to the seek bar
                // when present and always to the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.britero.SaludosyBendiciones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.britero.SaludosyBendiciones.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.britero.SaludosyBendiciones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.britero.SaludosyBendiciones.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, a real title is replaced
                // by empty text so an old stream title does not stay on screen.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State playerState = audioService.getState();
                    if (playerState == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString
                                (R.string.no_track))) {
                            /*
                             * A set stream title should be cleared when
                             * stopping.
                             */
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.britero.SaludosyBendiciones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.britero.SaludosyBendiciones.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title text.
                String errorMessage =
                        intent.getStringExtra("com.britero.SaludosyBendiciones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio262664 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count as present only when external storage is mounted, read-write
                // or read-only.
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With a service, the current item is the service's item when it plays this
                    // playlist, and an empty item otherwise. Each item's uri is compared with it
                    // after normalizing and ignoring case.
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (samePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so a cancelled sync stops part
                    // way through.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent;
                            if (current != null && item.uri != null && current.uri != null) {
                                isCurrent = AudioItem.normalizeUri(item.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag without a readable file is cleared. A DOWNLOADED
                                // entry without the flag gets it when the file is there, or falls
                                // back to NONE when it is not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are requested again when downloading is
                                // allowed. A PLAYING or STREAMING entry that is not the service's
                                // current track is marked STOPPED.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player. When the player is neither playing nor paused, the
                            // entry is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files; play
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one with no changes does not redraw the list.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Result of the stream status lookup. Nothing happens once the activity is finishing.
     */
    private static class RemoteInfoCallback implements ShoutcastCallback {
        private Radio262664 radio;
        private AudioItem item;

        public RemoteInfoCallback(Radio262664 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void trackInfo(final ResolvedTrack track) {
            if (!this.radio.isFinishing()) {
                // A null result stores the stream's uri, so the next info request for it skips the
                // lookup through hasNewBadHtml; playlist details are shown either way.
                if (track == null) {
                    // Remember the stream whose status page could not be read.
                    this.radio.lastBadHtml = this.item.uri;
                }
                this.radio.showTrackInfo(
                        this.item, track != null ? track : ResolvedTrack.empty());
            }
        }

    }

    /**
     * Result of the asset or local file lookup. A returned item is shown with its own details; a
     * null item falls back to the playlist's details.
     */
    private static class AssetInfoCallback implements AssetCallback {
        private Radio262664 radio;
        private AudioItem item;

        public AssetInfoCallback(Radio262664 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void assetInfo(AudioItem remoteItem) {
            if (!this.radio.isFinishing()) {
                if (remoteItem != null) {
                    this.radio.showTrackInfo(
                            remoteItem, ResolvedTrack.empty());
                } else {
                    this.radio.trackInfoTask = null;
                    this.radio.pendingTrack = null;
                    if (this.radio.handler != null) {
                        this.radio.handler.post(new AssetFailedRunnable(
                                this.radio, this.item));
                    }
                }
            }
        }

        @Override
        public void assetFailed(Exception e) {
            // A failure clears the lookup state and, through a posted runnable, shows what the
            // playlist knows; this path runs even when the activity is finishing.
            this.radio.trackInfoTask = null;
            this.radio.pendingTrack = null;
            if (this.radio.handler != null) {
                this.radio.handler.post(
                        new AssetFailedRunnable(
                                this.radio,
                                this.item));
            }
        }

    }

    /**
     * Shows the given item's playlist details with an empty track in place of a lookup result.
     */
    private static class AssetFailedRunnable implements Runnable {
        private Radio262664 radio;
        private AudioItem item;

        public AssetFailedRunnable(Radio262664 radio,
                                   AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        final public void run() {
            // Fall back to the details known from the playlist.
            this.radio.showTrackInfo(this.item, ResolvedTrack.empty());
        }
    }

    /**
     * Removes the progress dialog and reports that the selected item could not be read.
     */
    private static class MissingItemRunnable implements Runnable {
        private Radio262664 radio;

        public MissingItemRunnable(Radio262664 radio) {
            this.radio = radio;
        }

        @Override
        final public void run() {
            this.radio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(
                    this.radio,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adapter from TrackResolver results to showTrackInfo.
     */
    private static final class ResolvedCallback implements TrackResolver.MediaCallback {
        final Radio262664 radio;
        final AudioItem item;

        ResolvedCallback(final Radio262664 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResolved(final ResolvedTrack track) {
            this.radio.showTrackInfo(this.item, track);
        }

        @Override
        public final void onError(final String page, final int code) {
            // Keep the returned page for error codes -3 and -1
            switch (code) {
                // For these two codes the returned page is kept in lastBadHtml; other codes are
                // ignored.
                case -3:
                case -1: {
                    this.radio.lastBadHtml = page;
                    break;
                }
            }
        }
    }

    /**
     * Fills the dialog from tag metadata, using the playlist item's title and description. Without
     * metadata, artist, album and year are blank. It works on the dialogs directly, so it must be
     * called on the UI thread.
     */
    private static final class MetadataCallback implements TrackInfoCallback {
        final Radio262664 radio;
        final AudioItem item;

        MetadataCallback(final Radio262664 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata metadata) {
            this.radio.removeDialog(DIALOG_PROGRESS);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrack = null;
            this.radio.trackInfoTitle = this.item.title;
            if (metadata != null) {
                this.radio.trackInfoArtist = metadata.artist;
                this.radio.trackInfoAlbum = metadata.album;
                this.radio.trackInfoYear = metadata.year;
            }
            else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.hasNewBadHtml(this.item.uri);
            this.radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the playlist's own details for an item, with no lookup result: only the title and
     * description are filled.
     */
    private static final class ItemInfoRunnable implements Runnable {
        final Radio262664 radio;
        final AudioItem item;

        ItemInfoRunnable(final Radio262664 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(DIALOG_PROGRESS);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrack = null;
            this.radio.hasNewBadHtml(this.item.uri);
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and shows the track-info failure toast.
     */
    private static final class InfoFailedRunnable implements Runnable {
        final Radio262664 radio;

        InfoFailedRunnable(final Radio262664 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
