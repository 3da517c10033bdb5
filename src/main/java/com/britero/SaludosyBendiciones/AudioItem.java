package com.britero.SaludosyBendiciones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: a live stream, a remote or local audio file, or an asset below the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {
    public String title, description, uri, album, artist, year;
    /**
     * This stays AUDIO_FILE when the Builder's type is null.
     */
    public TrackType type = TrackType.AUDIO_FILE;

    /** The kinds of track named in the track type arrays. */
    public enum TrackType {
        LIVE_STREAM, AUDIO_FILE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Builds an item from the playlist arrays. */
    public static class Builder {
        public String uri, title, description;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            if (type != null) {
                item.type = type;
            }
            return item;
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // The fields are read in the order writeToParcel writes them, and the type is stored
            // by name.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** An item with no track, matching none. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** The uri without surrounding blanks, http(s) scheme and trailing slashes ("" for null). */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim().replaceFirst("^(?i)https?://", "").replaceFirst("/+$", "");
    }

    /** True when both items are absent, or both name the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The whole uri is compared without case, path included. Two items whose uris are both
        // null count as the same.
        return a == b || (a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /** A web address, which can be shared as a link and is played by streaming. */
    public boolean isLinkShareable() {
        return uri != null && uri.matches("(?i)https?://.+");
    }

    /** A web file with an end, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        // A live stream is never downloadable, even at a web address.
        return isLinkShareable() && !type.isLiveStream();
    }

    /** A file packaged in the app's assets, named relative to the playlist folder. */
    public boolean isAsset() {
        // Any uri that is not a web address and does not start with "/" is taken as an asset name.
        return uri != null && !isLinkShareable() && !uri.startsWith("/");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field is compared exactly, unlike areSame. AudioService uses this to find its
        // current track.
        return type == other.type && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this order in step with createFromParcel.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }
}
