/*
 * Tests SetRingtoneService end to end under Robolectric, with a fake media store in place of the
 * real one. A readable track must be copied into the public notifications folder, inserted into
 * the media store as a notification sound, made the default notification sound, and reported by a
 * RINGTONE_SET broadcast. A track that cannot be read must produce an ERROR broadcast whose
 * message names the item's title. The run helper sets up the receiver and the provider, then
 * starts the service and collects the broadcasts, and both tests assert on what it returns and on
 * the provider's static row.
 */
package com.britero.SaludosyBendiciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key is this prefix plus a suffix, so a change to the service's naming
     * must be made here too.
     */
    private static final String PREFIX = "com.britero.SaludosyBendiciones.SetRingtoneService.";

    /** The media store: keeps the last inserted row. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because the service's insert reaches a provider instance the test never holds.
         * The tests read the values from here afterwards, and nothing clears them between tests.
         */
        static ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // Answers every insert with id 7 appended to the table URI the service passed. The
            // first test then checks that the default notification sound parses to 7, which ties
            // the setting to this row.
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the broadcasts in the order they arrived, and the tests look only at the first one.
     */
    private List<Intent> run(String path) {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> events = new ArrayList<Intent>();
        // One filter accepts both outcomes, so a test can tell success from failure by the first
        // action it receives.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered before the service runs, because the broadcast is matched against the
        // receivers that exist when it is sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // Installed under the MediaStore authority, so the service's content-resolver inserts for
        // media URIs land in MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = path;
        builder.title = "Bell";
        // The ringtone type chosen here decides which default sound the first test reads back with
        // getActualDefaultRingtoneUri.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", builder.build())
                .putExtra(PREFIX + "AUDIO_FOLDER", "Radio262664/radio_playlist_1")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the intent service's work synchronously on the test thread, so the
        // broadcasts have been sent by the time it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Delivers the broadcasts the stub LocalBroadcastManager posted to the main looper.
        // Without this the list stays empty and events.get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void copiesTheTrackAndMakesItTheDefaultSound() throws Exception {
        File track = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[]{1, 2, 3});
        }
        List<Intent> events = run(track.getPath());
        assertEquals(PREFIX + "RINGTONE_SET", events.get(0).getAction());
        // The copy keeps the source file name, bell.mp3.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertEquals(3, copy.length());
        assertEquals(copy.getAbsolutePath(), MediaProvider.row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(7, ContentUris.parseId(sound));
    }

    @Test
    public void unreadableTrackReportsError() {
        // The path does not exist, so reading fails. The expected message ends with "Bell", the
        // title run sets on the item.
        List<Intent> events = run("/no/such/bell.mp3");
        assertEquals(PREFIX + "ERROR", events.get(0).getAction());
        assertEquals("No se pudo leer Bell", events.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
    }
}
