package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist playlist(int count) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:8000/track" + i;
            titles[i] = "Track " + i;
            types[i] = i == 0 ? "LIVE_STREAM" : "AUDIO_FILE";
        }
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander("radio", "Radio");
        skeleton.source = "Radio262664/radio_playlist_1";
        // As the playlist manager rebuilds it: only id, title and details are carried over.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("radio", "Radio");
        expander.details = skeleton.build().details;
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialMovesFollowRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        p.moveToPrevious();
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int moves = 0;
        while (p.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
            moves++;
        }
        assertEquals(5, moves);
        assertEquals(6, played.size());
    }

    @Test
    public void loaderSavesAndLoadsThePlaylistAsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist(2);
        assertEquals("Radio262664/radio_playlist_1", p.folder);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.items.get(1).artist = "Artist";
        new Playlist.PlaylistLoader(p).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.DONE, loader.state);
        assertEquals(p.timestamp, loader.timestamp);
        Playlist loaded = new Playlist(loader, context);
        assertTrue(loaded.isSame(p));
        assertEquals(p.items, loaded.items);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(0).type);
        assertEquals(p.folder, loaded.folder);
        assertEquals(p.source, loaded.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        context.openFileOutput("bad.json", Context.MODE_PRIVATE).write("<html>".getBytes());
        loader.load(context, "bad.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        try {
            loader.load(context, "missing.json");
            throw new AssertionError();
        } catch (FileNotFoundException expected) {
        }
    }
}
