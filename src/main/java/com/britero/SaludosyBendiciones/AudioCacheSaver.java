/*
 * Saves the map registered under a file name to that app file on the IntentService worker thread
 * and reports the result in a local broadcast. goForeground is also used by the updater service,
 * so both run under the same foreground notification id.
 */
package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that app file and broadcasts SAVED or
 * ERROR. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Builds the notification on the "audio_cache" channel with the download-done system icon and
     * a title from resources.
     */
    static void goForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache").
                setContentTitle(service.getString(R.string.audio_manager_notification_channel)).
                setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so the service is in the foreground before it handles any intent.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR when no map is registered under the name (nothing is written then) or when writing
        // fails.
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The receiver tells the outcome by the action suffix, and the FILENAME extra says which
        // cache it was.
        Intent broadcast = new Intent("com.britero.SaludosyBendiciones.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
