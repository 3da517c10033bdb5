/*
 * Plays tracks through one MediaPlayer per track. onStartCommand maps the PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT actions onto moves in the current Playlist. play() builds a new player and
 * prepares it asynchronously, and onPrepared, onCompletion and onError move it through Preparing,
 * Playing and Stopped. Each state change is copied into playlist.playerState and broadcast locally
 * together with the position, and the now-playing text is broadcast whenever it changes. PLAY does
 * nothing until a playlist with tracks has been set, and the static instance lets freshly loaded
 * playlists reach the running service.
 */
package com.britero.SaludosyBendiciones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of a playlist with MediaPlayer, in the foreground while a track is on, and
 * reports its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Every action, extra and broadcast name shares this prefix.
     */
    private static final String PREFIX = "com.britero.SaludosyBendiciones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final int NOTIFICATION_ID = 262664;
    /** The running service, told about playlists the manager loads. */
    private static AudioService instance;

    public enum State { Preparing, Stopped, Playing, Paused }

    public int playerType;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private boolean autoResume;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        update(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        update(playlist);
    }

    /** Hands a playlist with tracks to the running service when it holds the same one. */
    private static void update(final Playlist playlist) {
        final AudioService service = instance;
        // Only a playlist with tracks that Playlist.isSame matches to the held one replaces it;
        // others are ignored.
        if (service != null && playlist != null && playlist.size() > 0 && playlist.isSame(service.playlist)) {
            // Posted to the main thread, so the swap happens there whatever thread the playlist
            // was loaded on.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // indexOf uses AudioItem.equals, which compares every field, so the new list
                    // points at the playing track only when it holds an identical item; otherwise
                    // it keeps its own current index.
                    int index = playlist.items.indexOf(service.currentItem);
                    if (index != -1) {
                        playlist.setCurrentIndex(index);
                    }
                    service.setPlaylist(playlist);
                }
            });
        }
    }

    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // Copies the current state in, so the new playlist's playerState is correct before the
            // next change.
            playlist.playerState = state;
        }
    }

    /** The radio's auto-resume setting, kept as it is given. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** @return the position in ms, or -1 when no track is playing or paused */
    public int getPosition() {
        // The player exists in Playing and Paused; Preparing and Stopped give -1.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** True while a track is playing or being prepared to play. */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        // currentItem is set in play() before the state becomes Preparing, so it is non-null
        // whenever isPlaying is true.
        return isPlaying() && currentItem.isLinkShareable();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notifications on the "audio_playback" channel need this channel on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Read on bind; when the extra is absent, the previous value is kept.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null && playlist.size() > 0) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            // A missing extra (-1) or an out-of-range index falls back to startIndex, or to 0 when
            // that is invalid too; e.g. with 5 tracks and startIndex 3 track 3 plays, and with
            // startIndex 7 track 0 plays.
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.startIndex) ? playlist.startIndex : 0;
            }
            // The same track while active is only selected again: a paused track resumes, and a
            // preparing or playing one is not restarted.
            if (state != State.Stopped && playlist.getItem(index).equals(currentItem)) {
                playlist.setCurrentIndex(index);
                if (state == State.Paused) {
                    start();
                }
            } else {
                playlist.setCurrentIndex(index);
                play();
            }
        } else if (ACTION_PAUSE.equals(action) && state == State.Playing) {
            // PAUSE is honoured only in Playing; during Preparing it is ignored.
            player.pause();
            setState(State.Paused);
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // Stopping the playback alone leaves the service running; stopSelf ends the started
            // service as well.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.moveToPrevious();
            // play() runs after moveToPrevious in every case and re-prepares whichever item is
            // then current.
            play();
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
            play();
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Stops and releases the player, leaving the foreground. */
    public void stopPlayback() {
        if (player != null) {
            // Set to null after release, so no later call reaches a released player.
            player.release();
            player = null;
        }
        // true also removes the now-playing notification.
        stopForeground(true);
        // Skipped when already stopped, so a repeated stop sends no duplicate text or state
        // broadcasts.
        if (state != State.Stopped) {
            setNowPlayingText("");
            setState(State.Stopped);
        }
    }

    /** Prepares the playlist's current track: a stream or file by its uri, an asset below the playlist folder. */
    private void play() {
        AudioItem item = playlist.getCurrentItem();
        // With no current item, the old player and state are left as they were.
        if (item == null) {
            return;
        }
        if (player != null) {
            // The old player is released before the new one is built, so only one is ever active.
            player.release();
        }
        currentItem = item;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Falls back to the uri when the track has no title.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closing right after setDataSource is allowed, because the player keeps its own
                // reference to the file.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting up goes through onError, which stops playback and
            // broadcasts ERROR; the return skips the notification and the Preparing state.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Tapping the ongoing notification opens the Radio262664 screen.
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getString(R.string.audio_service_now_playing))
                .setContentText(nowPlayingText)
                .setSmallIcon(R.drawable.track_indicator)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Radio262664.class), 0))
                .build();
        // The service enters the foreground before the state becomes Preparing, so it is
        // foreground for the whole track.
        startForeground(NOTIFICATION_ID, notification);
        setState(State.Preparing);
    }

    private void start() {
        // Used both for a freshly prepared track and to resume from Paused.
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        start();
    }

    /** At the end of a track, goes on as the playlist's order and repeat mode say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's order and repeat mode decide whether there is a next track; without one
        // playback stops but the service keeps running.
        if (playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Built before stopPlayback, which clears nowPlayingText.
        String message = getString(R.string.audio_service_error, nowPlayingText);
        stopPlayback();
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void setState(State newState) {
        // Assigned first, so getPosition below sees the new state; after stopPlayback has nulled
        // the player, Stopped returns -1 without touching it.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        // The position is clamped to 0, so receivers never get -1.
        broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(getPosition(), 0)));
    }

    @Override
    public void onDestroy() {
        // Releases the player and leaves the foreground before the instance is cleared.
        stopPlayback();
        instance = null;
        super.onDestroy();
    }
}
