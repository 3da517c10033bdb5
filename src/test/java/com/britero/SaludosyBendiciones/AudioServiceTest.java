/*
 * Drives AudioService through start-command intents on Robolectric's shadow media player, then
 * checks its state, its position and the playlist index. setUp gives each track of a two-track
 * test playlist a 10-second shadow duration, creates the service, hands it the playlist and
 * subscribes to its ERROR broadcasts. send delivers an action with a track index and drains the
 * main looper, so work the command posted has run before the next assertion. last reads an extra
 * back from the collected broadcasts.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.britero.SaludosyBendiciones.";
    /**
     * Holds every ERROR broadcast received since setUp, in arrival order; last scans it.
     */
    private final List<Intent> events = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = PlaylistTest.playlist(2);
        for (AudioItem item : playlist.items) {
            // MediaInfo(10000, 0) makes each track last 10000 ms with no preparation delay, so
            // idling 11 seconds carries playback past the end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // The playlist is set before any command, so play requests can resolve a track index.
        service.setPlaylist(playlist);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(PREFIX + "broadcast.ERROR"));
    }

    private void send(String action, int index) {
        // Every call reuses flags 0 and start id 1; commands that need no track pass -1 as the
        // index.
        controller.withIntent(new Intent(action).putExtra(PREFIX + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String name, String extra) {
        String value = null;
        for (Intent event : events) {
            // A later match overwrites value, so the newest matching broadcast wins; the result is
            // null when nothing matched or the extra is absent.
            if ((PREFIX + "broadcast." + name).equals(event.getAction())) {
                value = event.getStringExtra(PREFIX + "extra." + extra);
            }
        }
        return value;
    }

    @Test
    public void playResumesThePausedTrackWhereItWas() {
        send(service.getActionPlay(), 1);
        // Four seconds of playback on track 1 put the shadow player at 4000 ms. The same index
        // sent again after pausing is expected to resume from there rather than restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        send(service.getActionPause(), -1);
        send(service.getActionPlay(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(4000, service.getPosition());
    }

    @Test
    public void completionAndPreviousFollowRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getActionPlay(), 0);
        // 11 s passes the 10 s end of track 0; under ONE_TRACK the index stays at 0 and playback
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, completion advances from index 0 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        // Only ALL_TRACKS wraps, at the end and before the start.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, playlist.getCurrentIndex());
        // From index 0 under ALL_TRACKS, Previous wraps to the last index, 1.
        send(service.getActionPrevious(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, finishing the last track (index 1) leaves the service Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void unreadableTrackReportsError() {
        // The shadow player throws IOException when given track 1's URI. The expected message
        // embeds that track's title, "Track 1", from PlaylistTest.playlist.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException());
        send(service.getActionPlay(), 1);
        assertEquals("No se pudo reproducir Track 1", last("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void loadedPlaylistReplacesTheSameOneKeepingTheTrack() {
        send(service.getActionPlay(), 1);
        Playlist loaded = PlaylistTest.playlist(2);
        // A second playlist built the same way is expected to count as the same one. The service
        // adopts the new object and carries over index 1 and the Playing state.
        AudioService.onPlaylistLoaded(loaded);
        // Lets any work posted by the static call run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);
    }
}
