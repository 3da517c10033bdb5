/*
 * Copies one track per intent, on the IntentService worker thread, into a public folder chosen by
 * the requested sound type, and makes it the default sound. The file is copied in 8 KB chunks. Any
 * media-store row for the same path is replaced by a new row flagged only for that type, and the
 * new row's uri becomes the default. Every intent ends in exactly one local broadcast:
 * RINGTONE_SET on success, or ERROR with a message naming the track.
 */
package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset below AUDIO_FOLDER, or a file) to the public Ringtones, Notifications
 * or Alarms folder, adds it to the media store and makes it the default sound of RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.britero.SaludosyBendiciones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone, and any type other than alarm or
        // notification is also copied into the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // Only the last name part of the item's uri is kept, so two items with the same file
            // name write to the same target file.
            File file = new File(directory, new File(item.uri).getName());
            directory.mkdirs();
            // Assets are opened below the folder when one is given, e.g. folder "audio" and uri
            // "a.mp3" open "audio/a.mp3"; other items are read as file paths. Both streams are
            // closed when the block ends, also on failure.
            try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(item.uri); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removing rows with this path first keeps the store from listing one file twice when
            // the same track is set again.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(table, values);
            // A failed insert becomes an IOException so it ends in the same ERROR broadcast as a
            // failed copy.
            if (uri == null) {
                throw new IOException(path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.set_ringtone_error, item.title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
