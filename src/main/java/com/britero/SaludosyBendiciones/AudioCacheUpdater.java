package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY saved at PATH) in a cache that is not the current one: in its
 * registered map, else in a map read from its file, then writes the file. Broadcasts SAVED or
 * ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no broadcast.
        if (!"com.britero.SaludosyBendiciones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.KEY");
        String path = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.PATH");
        String result = "ERROR";
        try {
            // The registered map is updated if there is one, so memory and file stay the same.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // If the file is missing, the update starts from an empty map, and the save
                    // below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the file name of PATH is kept, placed under the cache directory. The stored
            // path equals PATH only when PATH lies in that directory.
            cache.setFilename(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.britero.SaludosyBendiciones.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so the receiver gets KEY, PATH and the cache file name.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
