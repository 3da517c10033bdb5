package com.britero.SaludosyBendiciones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its playback order, repeat mode and current track. PlaylistExpander builds
 * it from the track arrays; PlaylistLoader keeps it as JSON in the app's files.
 */
public class Playlist {
    /**
     * Shared by all playlists and created lazily by ensureInitialized.
     */
    private static Random random;

    public String id, name, title, folder, source;
    /** Where the tracks were expanded from; carried along when the manager rebuilds the playlist. */
    public String details;
    public String options, settings, extras;
    public ExpansionMode expansionMode;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int startIndex;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means there is no current track; getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /**
     * The cached shuffle, reused only while its size matches the track count.
     */
    private List<Integer> shuffleOrder;

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    private Playlist() {
    }

    /** The playlist a loader has read. */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        // A missing key reads as null. Saving drops keys whose value is null, so null fields
        // survive a round trip.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        folder = json.optString("folder", null);
        source = json.optString("source", null);
        details = json.optString("details", null);
        // expansionMode is absent when it was saved as null, hence the has() check. An unknown
        // enum name makes valueOf throw IllegalArgumentException, here and below.
        expansionMode = json.has("expansionMode") ? ExpansionMode.valueOf(json.optString("expansionMode")) : null;
        playbackOrder = PlaybackOrder.valueOf(json.optString("playbackOrder", playbackOrder.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        // Comes from the loader, which read it from the file's "timestamp" field.
        timestamp = loader.timestamp;
        // Reads 0 when the key is missing.
        startIndex = json.optInt("startIndex");
        JSONArray tracks = json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = track.optString("uri", null);
            item.title = track.optString("title", null);
            item.description = track.optString("description", null);
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            item.type = AudioItem.TrackType.valueOf(track.optString("type", item.type.name()));
            items.add(item);
        }
    }

    /** Is true for this app: its playlist is loaded, or expanded, through the playlist manager. */
    public static boolean isExpandable(Context context) {
        return true;
    }

    /** Prepares the random source used to shuffle. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    /** True when the other playlist is this one, or one with the same id. */
    public boolean isSame(Playlist other) {
        // Two playlists whose ids are null count as the same only when they are one object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Goes to the track before the current one in play order; only ALL_TRACKS wraps to the last. */
    public void moveToPrevious() {
        List<Integer> order = order();
        // indexOf gives -1 when there is no current track, so the position becomes -2, and then
        // only ALL_TRACKS wraps to the last track.
        int position = order.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = order.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && size() > 0) {
            currentIndex = order.get(size() - 1);
        }
    }

    /**
     * Goes to the next track in play order. An automatic advance keeps the track under ONE_TRACK;
     * at the end only ALL_TRACKS wraps to the start.
     *
     * @return false when there is no next track (the index is kept)
     */
    public boolean moveToNext(AdvanceMode mode) {
        // A manual skip under ONE_TRACK still advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // With no current track, indexOf gives -1, so the position is 0 and playback starts at the
        // first track in order. An empty playlist returns false.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || order.isEmpty()) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** The track indexes in play order; a shuffled order starts at the track current when it was made. */
    private List<Integer> order() {
        // The cached shuffle is reused so that next and previous walk one fixed permutation.
        // Adding or removing tracks rebuilds it.
        if (playbackOrder == PlaybackOrder.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            ensureInitialized();
            Collections.shuffle(order, random);
            // Integer.valueOf selects remove(Object), not remove(int index). A currentIndex of -1
            // is not found, and the order stays as shuffled.
            if (order.remove(Integer.valueOf(currentIndex))) {
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return order;
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile because a different thread may set CANCELLED while a load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist's tracks were expanded; the manager judges staleness by it. */
        public long timestamp;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * A JSONException is rethrown as an unchecked IllegalArgumentException.
         */
        public PlaylistLoader(Playlist playlist) {
            timestamp = playlist.timestamp;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                // Null values, such as a null expansionMode, leave their key out of the JSON.
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("source", playlist.source).put("details", playlist.details)
                        .put("expansionMode", playlist.expansionMode == null ? null : playlist.expansionMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp)
                        .put("startIndex", playlist.startIndex).put("items", tracks);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Reads the file; a file that is not a playlist leaves the state FAILED. */
        public void load(Context context, String fileName) throws IOException {
            // RUNNING while reading. It ends as DONE, FAILED, or CANCELLED if cancelled meanwhile.
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
                // Cancellation is checked between lines and stops the read early.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
            // A cancelled load keeps the state CANCELLED and leaves json as it was.
            if (!isCancelled()) {
                try {
                    json = new JSONObject(text.toString());
                    // A missing or non-numeric timestamp also counts as a failed load.
                    timestamp = json.getLong("timestamp");
                    state = LoadState.DONE;
                } catch (JSONException e) {
                    state = LoadState.FAILED;
                }
            }
        }

        /**
         * Replaces the file with the JSON built by the constructor or read by load.
         */
        public void save(Context context, String fileName) throws IOException {
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /** Builds a playlist, from the track arrays or as an empty skeleton. */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDING, CANCELLED, DONE }

        public volatile ExpandState state = ExpandState.PENDING;
        public String id, source, details, options, settings, extras;
        public List<AudioItem> items;
        public long timestamp;
        public ExpansionMode expansionMode;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;
        private final String title;
        private volatile boolean cancelled;

        /** An expander whose playlist id is the class name of the given component. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per entry; the four arrays must be of one length, or no track is added. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each call replaces any earlier items.
            state = ExpandState.RUNNING;
            items = new ArrayList<AudioItem>(files.length);
            // With mismatched lengths the list stays empty, yet the state still ends DONE.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name makes valueOf throw IllegalArgumentException.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // The timestamp is set even when cancelled or when the lengths mismatch.
            timestamp = System.currentTimeMillis();
            // A cancel during the loop keeps CANCELLED along with the tracks added so far.
            if (!cancelled) {
                state = ExpandState.DONE;
            }
            return this;
        }

        public void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** The playlist; its source, also kept in details, is the asset folder of its tracks. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // source falls back to details. The name is the last path segment: "a/b/c" gives "c",
            // and a path without '/' is used whole.
            playlist.source = playlist.details = source != null ? source : details;
            playlist.folder = playlist.source;
            playlist.name = playlist.source == null ? null : playlist.source.substring(playlist.source.lastIndexOf('/') + 1);
            playlist.options = options;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.expansionMode = expansionMode;
            // Null order or repeat mode keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (playbackOrder != null) {
                playlist.playbackOrder = playbackOrder;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.timestamp = timestamp;
            if (items != null) {
                // The list is shared with the expander, not copied.
                playlist.items = items;
            }
            return playlist;
        }
    }
}
