/*
 * Exercises the Radio262664 screen together with its playlist manager, AudioService,
 * AudioCacheService and AudioCacheLoader; the two stream URLs get hour-long fake media.
 * Robolectric only records startService calls, so runServices replays each recorded intent into
 * the matching service and drains the main looper. It repeats until no start is left, letting one
 * step trigger a chain of services. setUp binds both services to single instances, so the activity
 * and the assertions share the same objects. Some tests also use a local HTTP server, app files
 * and static cache registrations, which they clear in finally blocks.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * Prefix of the playlist manager's actions; runServices returns full actions such as this
     * prefix plus "EXPAND".
     */
    private static final String PLAYLIST_ACTION = "com.britero.SaludosyBendiciones.Radio262664.PlaylistManager.action.";
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String url : new String[]{"http://127.0.0.1:8000/stream1", "http://127.0.0.1:8000/stream2"}) {
            // 3600000 ms is one hour, so the streams never complete during a test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bind = new Intent("com.britero.SaludosyBendiciones.audio.action.START", null, app, AudioService.class);
        // A bind request with this intent is answered with the binder of the audio instance
        // created above; the cache service is wired the same way below.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, AudioService.class), audio.onBind(bind));
        bind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, AudioCacheService.class), cache.onBind(bind));
    }

    @After
    public void tearDown() {
        // Only the track-info test creates a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the services the app started, as the system would, until none is left; returns their actions. */
    private List<String> runServices() {
        List<String> actions = new ArrayList<>();
        // Idling first lets work already posted, for example by activity setup, issue its starts
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read again after each service runs, so starts made while handling an intent
        // are replayed too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Radio262664_PlaylistManager.class.getName())) {
                // Each manager intent gets a freshly built IntentService, and onHandleIntent runs
                // on the calling thread.
                Robolectric.buildIntentService(Radio262664_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            } else if (service.equals(AudioService.class.getName())) {
                // Every replayed intent reaches the one bound AudioService instance with start id
                // 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (service.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
            }
            // Actions of services not matched above are still recorded, though nothing runs them.
            actions.add(intent.getAction());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    private Radio262664 open() {
        Radio262664 radio = Robolectric.buildActivity(Radio262664.class).setup().get();
        // Opening runs the whole startup chain of services before the screen is returned.
        runServices();
        return radio;
    }

    /**
     * Depth-first search for a TextView with exactly this text; the first match in child order
     * wins, and null means none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows the given title. */
    private static View row(Radio262664 radio, String title) {
        View view = radio.findViewById(R.id.recycler);
        // The recycler only creates row views once measured and laid out, here at 480x800.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view = find(view, title);
        // Climbs from the text view to the first ancestor with a click listener, taken as the row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void click(Radio262664 radio, int id) {
        radio.findViewById(id).performClick();
        runServices();
    }

    private static Menu menu(Radio262664 radio) {
        return ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the looper each time for
        // work finishing on other threads; it fails if the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void openingUnmarksACachedTrackWhoseFileIsGone() throws Exception {
        // Registers a cache under audio_cache.dat with two cached entries; only stream1 gets a
        // real file on disk.
        AudioCacheMap shared = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        shared.setCached("http://127.0.0.1:8000/stream1", true);
        shared.setFilename("http://127.0.0.1:8000/stream1", "stream1");
        File kept = new File(shared.getPath("http://127.0.0.1:8000/stream1"));
        kept.getParentFile().mkdirs();
        assertTrue(kept.createNewFile());
        shared.setCached("http://127.0.0.1:8000/stream2", true);
        AudioCacheService.registerCache("audio_cache.dat", shared);
        // External storage must report as mounted for the cached files to be checked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            open();
            // stream2, whose file never existed, must be unmarked; stream1 keeps its mark.
            await(() -> !shared.isCached("http://127.0.0.1:8000/stream2"));
            assertTrue(shared.isCached("http://127.0.0.1:8000/stream1"));
        } finally {
            // Clears the static registration so later tests start without this cache.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void bindingSwitchesToTheSharedCacheAndMergesTheLegacyFileOnce() throws Exception {
        // The legacy cache, saved under the screen's own file name.
        AudioCacheMap legacy = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        legacy.setCached("http://127.0.0.1:8000/old", true);
        legacy.save(app, "Radio262664_cache.dat");
        try {
            open();
            // After binding, the service must use the shared file and already hold the legacy
            // entry.
            assertEquals("audio_cache.dat", cache.currentFilename);
            assertTrue(cache.currentCache.isCached("http://127.0.0.1:8000/old"));
            // The legacy file is removed asynchronously, hence the wait.
            await(() -> !app.getFileStreamPath("Radio262664_cache.dat").exists());

            // A legacy file written after the merge must not be merged again on the next opening.
            legacy.setCached("http://127.0.0.1:8000/later", true);
            legacy.save(app, "Radio262664_cache.dat");
            open();
            assertFalse(cache.currentCache.hasItem("http://127.0.0.1:8000/later"));
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
            AudioCacheService.registerCache("Radio262664_cache.dat", null);
        }
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnTheService() {
        Radio262664 radio = open();
        row(radio, "Radio Saludos").performClick();
        runServices();
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("Radio Saludos", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
        // While playing, Play is hidden and Pause is shown.
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        // The playing row shows its indicator.
        View indicator = row(radio, "Radio Saludos").findViewById(R.id.audio_item_indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        click(radio, R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // After pausing, Previous lands on stream1, then Next moves to stream2 and playback
        // resumes.
        click(radio, R.id.prev);
        assertEquals("http://127.0.0.1:8000/stream1", audio.getCurrentItem().uri);
        click(radio, R.id.next);
        assertEquals("http://127.0.0.1:8000/stream2", audio.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, audio.getState());
        click(radio, R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleShowTheirToastAndAreStored() {
        Radio262664 radio = open();
        Playlist playlist = audio.getPlaylist();
        SharedPreferences prefs = app.getSharedPreferences(Radio262664.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Each step gives a button, the expected toast and the expected mode. Shuffle toggles
        // between two values, while repeat cycles ONE_TRACK, ALL_TRACKS, OFF.
        Object[][] steps = {
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_on, Playlist.PlaybackOrder.SHUFFLE},
                {R.id.indicator_shuffle, R.string.audio_shuffle_is_off, Playlist.PlaybackOrder.SEQUENTIAL},
                {R.id.indicator_repeat, R.string.repeating_current_song, Playlist.RepeatMode.ONE_TRACK},
                {R.id.indicator_repeat, R.string.repeating_all_songs, Playlist.RepeatMode.ALL_TRACKS},
                {R.id.indicator_repeat, R.string.repeat_is_off, Playlist.RepeatMode.OFF}};
        for (Object[] step : steps) {
            click(radio, (Integer) step[0]);
            assertEquals(radio.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
            // The expected value's type picks the field to compare and the preference key to read.
            boolean shuffle = step[2] instanceof Playlist.PlaybackOrder;
            assertEquals(step[2], shuffle ? playlist.playbackOrder : playlist.repeatMode);
            // Modes are stored by enum name under PLAYLIST_MODE or REPEAT_MODE.
            assertEquals(step[2].toString(), prefs.getString(shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
        }
        // These menu items set modes directly instead of cycling them.
        menu(radio).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(radio).performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playlist.playbackOrder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // A refreshed playlist keeps the chosen order.
        menu(radio).performIdentifierAction(R.id.refresh, 0);
        runServices();
        // The refresh must yield a new playlist object that still has SHUFFLE.
        assertTrue(audio.getPlaylist() != playlist);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.getPlaylist().playbackOrder);
    }

    @Test
    public void trackInfoShowsTheStreamStatusOrTheTrackDetails() throws Exception {
        // Port 0 lets the system pick a free port; the server answers /7.html with a status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The assertions map this line's fields: 12 and 9 to current listeners, 40 to peak,
            // 100 to maximum and 128 to bitrate. The text after the sixth comma, itself containing
            // a comma, is the song.
            byte[] page = "<html><body>12,1,40,100,9,128,Coro - Aleluya, Amén</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        int closedPort;
        // Takes a free port and closes it again, so the second track points where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Saves two live tracks to the file the screen loads, so it opens with these rows.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio262664.class.getName(), null);
        expander.addTracks(
                new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live", "http://127.0.0.1:" + closedPort + "/live"},
                new String[]{"En vivo", "Apagada"}, new String[]{"Desde aquí", "Sin servidor"},
                new String[]{"LIVE_STREAM", "LIVE_STREAM"});
        new Playlist.PlaylistLoader(expander.build()).save(app, "Radio262664_playlist.json");
        Radio262664 radio = open();

        // Entry 0 of the row's context menu opens the track info dialog.
        row(radio, "En vivo").performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // The status page is fetched off the main thread; the status view appears only once that
        // finishes.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title is the track title, a blank line, then the song from the status page.
        assertEquals("En vivo\n\nCoro - Aleluya, Amén", text(info, R.id.title_text));
        assertEquals(String.join("\n", radio.getString(R.string.metadata_status_online),
                radio.getString(R.string.metadata_current_listeners, 12, 9),
                radio.getString(R.string.metadata_peak_listeners, 40),
                radio.getString(R.string.metadata_max_listeners, 100),
                radio.getString(R.string.metadata_bitrate, 128)), text(info, R.id.shoutcast_text));

        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; the device does so on every show.
        radio.removeDialog(2);
        row(radio, "Apagada").performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Waits for the title to change to "Apagada", so the earlier dialog is not mistaken for
        // the new one.
        await(() -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
            return title != null && "Apagada".equals(title.getText().toString());
        });
        info = ShadowDialog.getLatestDialog();
        // Without a reachable server, the dialog shows the track's description and hides the
        // status block.
        assertEquals("Sin servidor", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void refreshShowsProgressUntilExpandedAndTheSavedPlaylistIsLoadedOnReopening() {
        // The controller is kept to drive the screen's lifecycle later.
        ActivityController<Radio262664> controller = Robolectric.buildActivity(Radio262664.class).setup();
        runServices();
        Menu menu = menu(controller.get());
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item shows progress while expanded and must collapse once the EXPAND action
        // has run.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(runServices().contains(PLAYLIST_ACTION + "EXPAND"));
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());

        // Destroying the screen must issue SAVE, which leaves the stored status SAVED.
        controller.pause().stop().destroy();
        assertTrue(runServices().contains(PLAYLIST_ACTION + "SAVE"));
        assertEquals(PlaylistStatus.SAVED, Radio262664_PlaylistManager.readStatus(app));
        controller = Robolectric.buildActivity(Radio262664.class).setup();
        List<String> actions = runServices();
        // Reopening must load the saved playlist, with its 2 rows, instead of expanding again.
        assertTrue(actions.contains(PLAYLIST_ACTION + "LOAD"));
        assertFalse(actions.contains(PLAYLIST_ACTION + "EXPAND"));
        assertEquals(2, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void anExpansionEndingAfterTheScreenStopsReachesThePlayer() {
        ActivityController<Radio262664> controller = Robolectric.buildActivity(Radio262664.class).setup();
        runServices();
        menu(controller.get()).performIdentifierAction(R.id.refresh, 0);
        // The screen stops before EXPAND runs; the resulting playlist must still be the very
        // object the player holds.
        controller.pause().stop();
        assertTrue(runServices().contains(PLAYLIST_ACTION + "EXPAND"));
        assertTrue(audio.getPlaylist() == Radio262664_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void stoppingBeforeThePlayerConnectsUnbindsIt() {
        // The looper is never idled between start and stop, so the connection callback has not
        // run; no bound connection may remain afterwards.
        Robolectric.buildActivity(Radio262664.class).create().start().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNoneAndStopStopsThePlayer() {
        Radio262664 radio = open();
        // Play is used without tapping a track; goto_current_track must still report that there is
        // none.
        click(radio, R.id.play);
        assertEquals(AudioService.State.Playing, audio.getState());
        menu(radio).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(radio).performIdentifierAction(R.id.stop, 0);
        runServices();
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    @Test
    public void statusPageWithoutAStatusLineParsesToNull() {
        // A line with only six fields, a non-numeric first field and text with no number list each
        // parse to null.
        assertNull(RemoteInfoTask.parse("<html><body>3,1,7,50,2,64</body></html>"));
        assertNull(RemoteInfoTask.parse("<html><body>x,1,7,50,2,64,Song</body></html>"));
        assertNull(RemoteInfoTask.parse("Not found"));
    }

    @Test
    public void managerStatuses() throws Exception {
        // One manager instance handles each intent directly, and every outcome is read back
        // through readStatus.
        Radio262664_PlaylistManager manager =
                Robolectric.buildIntentService(Radio262664_PlaylistManager.class).create().get();
        // An absent file gives NOT_FOUND, and the "<html>" file gives ERROR_LOADING.
        manager.onHandleIntent(Radio262664_PlaylistManager.createLoadIntent(app, "none.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio262664_PlaylistManager.readStatus(app));
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).write("<html>".getBytes());
        manager.onHandleIntent(Radio262664_PlaylistManager.createLoadIntent(app, "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Radio262664_PlaylistManager.readStatus(app));

        Playlist old = new Playlist.PlaylistExpander("old", null).build();
        // A playlist two days old is STALE against a one-day MAX_AGE_MILLISECS. Without that extra
        // it loads as FRESH and becomes the current playlist.
        old.timestamp = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        new Playlist.PlaylistLoader(old).save(app, "old.json");
        Intent load = Radio262664_PlaylistManager.createLoadIntent(app, "old.json")
                .putExtra("com.britero.SaludosyBendiciones.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.STALE, Radio262664_PlaylistManager.readStatus(app));
        manager.onHandleIntent(Radio262664_PlaylistManager.createLoadIntent(app, "old.json"));
        assertEquals(PlaylistStatus.FRESH, Radio262664_PlaylistManager.readStatus(app));
        assertTrue(old.isSame(Radio262664_PlaylistManager.getCurrentPlaylist()));

        // With no current playlist, EXPAND and SAVE must each report their error status.
        Radio262664_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(PLAYLIST_ACTION + "EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio262664_PlaylistManager.readStatus(app));
        manager.onHandleIntent(new Intent(PLAYLIST_ACTION + "SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio262664_PlaylistManager.readStatus(app));
    }
}
