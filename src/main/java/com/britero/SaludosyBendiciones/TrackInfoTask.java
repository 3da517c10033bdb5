package com.britero.SaludosyBendiciones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common supertype of the track-info lookups, so one field can hold and cancel any of them.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads title, artist, album and year of an audio file with MediaMetadataRetriever and hands
     * them to the callback as an item, or the failure to read them.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P, AudioItem> {
        private final AssetCallback callback;
        private Exception error;

        TagTask(AssetCallback callback) {
            this.callback = callback;
        }

        /**
         * Points the retriever at the file.
         *
         * @return the uri of the item, null when it has none
         */
        abstract String setSource(MediaMetadataRetriever retriever, P source);

        @SafeVarargs
        @Override
        protected final AudioItem doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                AudioItem.Builder builder = new AudioItem.Builder();
                // Only the first source is read; any further arguments are ignored.
                builder.uri = setSource(retriever, sources[0]);
                builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                AudioItem item = builder.build();
                // These tags go on the built item, since the builder carries only uri and title.
                // extractMetadata returns null for a tag the file lacks.
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return item;
            } catch (RuntimeException e) {
                this.error = e;
                return null;
            } finally {
                try {
                    // This runs on every path, failure included, to free the retriever's native
                    // resources.
                    retriever.release();
                } catch (Exception ignored) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(AudioItem item) {
            // doInBackground returns null only from its catch, so null here always means the read
            // failed.
            if (item != null) {
                this.callback.assetInfo(item);
            } else {
                this.callback.assetFailed(this.error);
            }
        }
    }
}
