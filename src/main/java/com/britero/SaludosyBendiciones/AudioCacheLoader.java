/*
 * Handles one request at a time on the IntentService worker thread: it loads the cache file named
 * by the FILENAME extra, registers the map with AudioCacheService under that name, and reports the
 * outcome as the suffix of a local broadcast action.
 */
package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into an AudioCacheMap, registers it with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FILENAME");
        // Stays ERROR for any IOException other than a missing file; load also turns malformed
        // lines into an IOException.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.britero.SaludosyBendiciones.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.britero.SaludosyBendiciones.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag is passed back unchanged (false when absent), so
        // receivers can act on it.
        broadcast.putExtra("com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
