package com.britero.SaludosyBendiciones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its path on this device or its web address.
 */
class LocalInfoTask extends TrackInfoTask.TagTask<String> {

    LocalInfoTask(AssetCallback callback) {
        super(callback);
    }

    @Override
    String setSource(MediaMetadataRetriever retriever, String uri) {
        // Matches http and https in any letter case. Network addresses use the overload that takes
        // headers, and everything else is treated as a local path.
        if (uri.matches("(?i)https?://.*")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
        // Returns the URI unchanged.
        return uri;
    }
}
