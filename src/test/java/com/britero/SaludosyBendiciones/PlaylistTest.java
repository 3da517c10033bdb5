/*
 * Checks that a shuffled Playlist visits each track once starting from the current one, and how
 * PlaylistLoader treats a file that is not a playlist versus a missing file; playlist(count) is
 * the fixture AudioServiceTest also uses.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;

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
        // Builds count tracks at local URLs track0, track1 and so on, using "Track i" both as
        // title and as the third array. Only track 0 is LIVE_STREAM, so playlist(2) gives one live
        // track and one audio file.
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1:8000/track" + i;
            titles[i] = "Track " + i;
            types[i] = i == 0 ? "LIVE_STREAM" : "AUDIO_FILE";
        }
        return new Playlist.PlaylistExpander("radio", "Radio").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = playlist(6);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.setCurrentIndex(3);
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int moves = 0;
        // AUTOMATIC moves continue until moveToNext returns false. From index 3 of 6 that must
        // take 5 moves and reach all 6 distinct indexes.
        while (p.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
            moves++;
        }
        assertEquals(5, moves);
        assertEquals(6, played.size());
    }

    @Test
    public void loaderFailsOnAFileThatIsNoPlaylistAndThrowsOnAMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Writes content that cannot parse as a playlist.
        context.openFileOutput("bad.json", Context.MODE_PRIVATE).write("<html>".getBytes());
        // Unparsable content must set state to FAILED without throwing, while a missing file must
        // throw FileNotFoundException.
        loader.load(context, "bad.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        try {
            loader.load(context, "missing.json");
            throw new AssertionError();
        } catch (FileNotFoundException expected) {
        }
    }
}
