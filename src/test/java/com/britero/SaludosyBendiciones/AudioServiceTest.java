package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
    private static final String P = "com.britero.SaludosyBendiciones.";
    private final List<Intent> events = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        playlist = PlaylistTest.playlist(2);
        for (AudioItem item : playlist.items) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
    }

    private void send(String action, int index) {
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String name, String extra) {
        String value = null;
        for (Intent event : events) {
            if ((P + "broadcast." + name).equals(event.getAction())) {
                value = event.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    @Test
    public void playPauseNextAndStopDriveThePlayer() {
        send(P + "audio.action.PLAY", 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        send(service.getActionPause(), -1);
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        assertEquals(AudioService.State.Paused, playlist.playerState);
        send(service.getActionPlay(), 1);
        assertEquals(AudioService.State.Playing, service.getState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getActionNext(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 0", service.getNowPlayingText());

        send(service.getActionStop(), -1);
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getActionPlay(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void unreadableTrackReportsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException());
        send(service.getActionPlay(), 1);
        assertEquals("Unable to play Track 1", last("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void loadedPlaylistReplacesTheSameOneKeepingTheTrack() {
        send(service.getActionPlay(), 1);
        Playlist loaded = PlaylistTest.playlist(2);
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.State.Playing, loaded.playerState);
    }
}
