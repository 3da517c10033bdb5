/*
 * Drives AudioCacheService with start intents as the app does, against an HttpServer on the
 * loopback address. Each IntentService it starts is taken from Robolectric's queue and run by
 * hand, in an order the tests choose. A receiver records the action of every listed local
 * broadcast without its prefix, and the tests assert on those actions. The main looper is idled
 * after each step so posted work and broadcasts run. Every test uses its own cache file name, so
 * no test sees another's saved map.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The audio cache services, started by intents as the app starts them, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.britero.SaludosyBendiciones.";
    /**
     * Actions the receiver listens for, written without PREFIX.
     */
    private static final String[] ACTIONS = {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
        "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
        "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED"};

    /**
     * Holds /slow.mp3 after its first part until counted down; tearDown counts it down so no
     * server thread keeps waiting after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> actions = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a held slow response from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // /slow.mp3 sends 3 MB and waits after the first 2 MB; *.html paths answer as HTML pages.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // 3 << 20 is 3 MB of zero bytes; every other path sends the short text body.
            byte[] body = path.equals("/slow.mp3") ? new byte[3 << 20] : "ID3 audio".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For /slow.mp3 first is 2 << 20, i.e. 2 MB, and the last 1 MB waits for release;
                // every other path writes everything at once and skips the wait.
                int first = path.equals("/slow.mp3") ? 2 << 20 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (first < body.length) release.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                // The handler cannot throw the checked InterruptedException, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // LocalBroadcastManager matches an intent only if the filter holds all of its categories,
        // so broadcasts sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : ACTIONS) filter.addAction(PREFIX + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // The service is created but never started by the system; send calls onStartCommand on it
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idle() {
        // Runs every message queued on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a broadcast sent from a background thread. */
    private void await(String action) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about 10 seconds in all, idling each time so a
        // broadcast posted from another thread reaches the receiver.
        for (int i = 0; i < 1000 && !actions.contains(action); i++) {
            Thread.sleep(10);
            idle();
        }
        // On failure the message lists every action recorded so far.
        assertTrue(action + " in " + actions, actions.contains(action));
    }

    /** Runs the next started service, which must be of the given class, as the system would. */
    private <T extends IntentService> T run(Class<T> type) {
        // Takes the oldest started service not yet taken; the class check catches a change in
        // start order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so its work is done when this
        // returns.
        T started = Robolectric.buildIntentService(type, intent).create().handleIntent().get();
        idle();
        return started;
    }

    /** Switches to a cache file as the radio screen does once bound, and runs its load. */
    private void useCache(String filename) {
        // Switching starts an AudioCacheLoader, which is run at once so later steps see the loaded
        // map.
        service.switchCache(filename, false);
        run(AudioCacheLoader.class);
    }

    private void send(String action, String extra, String value) {
        // The request is built as the app sends it: action "AudioCache.action." plus a name, with
        // one string extra.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
        idle();
    }

    @Test
    public void downloadFetchesIntoCacheSavesItAndRefusesHtml() throws Exception {
        useCache("download.dat");
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The downloader must run before the saver; run fails if the next started service is of
        // another class.
        run(FileDownloader.class);
        run(AudioCacheSaver.class);
        String path = service.getItemPath(url);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertEquals("ID3 audio", new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.isCached(url));
        // Loading the file again shows the entry was written to disk, not only kept in memory.
        assertTrue(AudioCacheMap.load(app, "download.dat").isCached(url));
        assertTrue(actions.toString(), actions.containsAll(List.of("FileDownloader.broadcast.PROGRESS",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED")));
        // The foreground notification ends once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: answered at once, no download and no foreground notification.
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(actions.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/page.html");
        // The page answers text/html, so the download is refused: ERROR is sent, the item's status
        // is ERROR and no file is left.
        send("DOWNLOAD", "FROM_URI", page);
        run(FileDownloader.class);
        assertTrue(actions.contains("AudioCache.broadcast.ERROR"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        useCache("cancel.dat");
        String url = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // Taken without run so it can work on its own thread while the test thread sends the
        // cancel.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // PROGRESS means the first 2 MB arrived and the server is holding the rest.
        await("FileDownloader.broadcast.PROGRESS");
        // The cancel arrives while the worker is still inside onHandleIntent; release then lets
        // the held response go on, so the worker is not left waiting on the socket.
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
        release.countDown();
        // Waits at most 10 seconds for the worker to end.
        worker.join(10000);
        idle();
        assertTrue(actions.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(actions.contains("AudioCache.broadcast.DOWNLOADED"));
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        useCache("delete.dat");
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // No saver is run; the downloaded file exists without one.
        run(FileDownloader.class);
        String path = service.getItemPath(url);
        assertTrue(new File(path).exists());
        send("DELETE", "FROM_URI", url);
        // The delete ends on another thread, hence the wait for DELETED instead of checking at
        // once.
        await("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    /** A cache file saved on an earlier run becomes the current cache once switched to. */
    @Test
    public void switchingToASavedCacheFileMakesItCurrent() throws Exception {
        String url = url("/a.mp3");
        // The map is built and saved outside the service, as an earlier run would have left it.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setCached(url, true);
        saved.save(app, "saved.dat");
        useCache("saved.dat");
        assertTrue(actions.contains("AudioCache.broadcast.LOADED"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void loadOfAnotherCacheFileEndsSoItCanBeAskedAgain() throws Exception {
        useCache("in-use.dat");
        new AudioCacheMap(8, null).save(app, "other.dat");
        // A load of a file other than the current one; the second identical request must start a
        // loader again, which run checks, so the first load must have ended.
        send("LOAD_CACHE", "FILENAME", "other.dat");
        run(AudioCacheLoader.class);
        send("LOAD_CACHE", "FILENAME", "other.dat");
        run(AudioCacheLoader.class);
    }

    /** Downloads asked for under a former cache end there: the one done is recorded, the one failed is no longer pending. */
    @Test
    public void downloadForFormerCacheIsRecordedByUpdater() throws Exception {
        useCache("former.dat");
        String url = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // Two downloads are asked for under former.dat: the mp3 succeeds, the HTML page fails.
        send("DOWNLOAD", "FROM_URI", url("/page.html"));
        // The switch comes before either download runs, so both results belong to the former
        // cache.
        service.switchCache("current.dat", false);
        run(FileDownloader.class);
        run(FileDownloader.class);
        run(AudioCacheLoader.class);
        // The updater records the finished download in former.dat, which the next line loads from
        // disk.
        run(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.load(app, "former.dat").isCached(url));
        // The current cache never gets the url.
        assertFalse(service.hasItem(url));
        assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
        // The foreground notification ends after both downloads, the failed one included, since
        // neither is still pending.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
