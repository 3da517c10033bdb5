/*
 * Points a MediaMetadataRetriever at one asset's bytes for the shared tag-reading task.
 */
package com.britero.SaludosyBendiciones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled audio file.
 */
class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(AssetCallback callback) {
        super(callback);
    }

    @Override
    String setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        try {
            // Offset and length are needed because the descriptor covers the whole package file,
            // not just this asset.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        } finally {
            // Runs whether or not setDataSource throws, so each descriptor handed in is closed by
            // this call.
            try {
                descriptor.close();
            } catch (Exception ignored) {
                // The retriever no longer needs it.
            }
        }
        return null;
    }
}
