/*
 * Holds one playlist entry as plain public fields and classifies it by its uri prefix and its
 * track type. Callers can ask whether it is an asset, a web link or downloadable, and whether two
 * entries are the same. It travels between components as a Parcelable, written and read field by
 * field in one fixed order.
 */
package com.obtano.bts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where its audio is (uri), what kind of entry it is (trackType) and the
 * text shown for it. A uri without a scheme names an asset in the playlist's folder, one starting
 * with "/" or "file:" a file, and an http or https uri a web link.
 */
public class AudioItem implements Parcelable {
    /**
     * What an entry of a playlist's track types array names: "stream" is a live stream,
     * "playlist" a playlist file that lists further tracks, anything else a plain track.
     */
    public enum TrackType {
        TRACK,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isPlaylist() {
            return this == PLAYLIST;
        }

        /**
         * Case does not matter, so "Stream" gives LIVE_STREAM; null or an unknown word gives
         * TRACK.
         */
        static TrackType parse(String spec) {
            if ("stream".equalsIgnoreCase(spec))
                return LIVE_STREAM;
            if ("playlist".equalsIgnoreCase(spec))
                return PLAYLIST;
            return TRACK;
        }
    }

    /**
     * Built through the public constructor, so all its text fields are empty strings and its kind
     * is TRACK.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.TRACK);

    public String uri;
    public String title;
    public String description;
    public TrackType trackType;
    /**
     * album, artist and year are not constructor arguments; they start empty and are set
     * afterwards, and matches ignores them.
     */
    public String album = "";
    public String artist = "";
    public String year = "";

    /**
     * Null arguments become "" or TRACK, so the methods below can call startsWith and equals
     * without null checks.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.trackType = trackType != null ? trackType : TrackType.TRACK;
    }

    protected AudioItem(Parcel in) {
        // Reads in exactly the order writeToParcel writes. TrackType.valueOf throws
        // IllegalArgumentException on a name it does not know.
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    /**
     * The shared item that stands for "no item"; never null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the same object, and for two items that match; b may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers the case where both are null; a null a with a non-null b gives false.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isWebLink() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        return !isWebLink() && !uri.startsWith("/") && !uri.startsWith("file:") && !uri.startsWith("content:");
    }

    /**
     * Only web tracks can be downloaded into the cache; a live stream never ends.
     */
    public boolean isDownloadable() {
        return isWebLink() && !trackType.isLiveStream();
    }

    /**
     * The same entry: same uri, title and kind.
     */
    public boolean matches(AudioItem other) {
        // description, album, artist and year are left out, so an entry whose text was edited
        // still matches.
        return other != null && uri.equals(other.uri) && title.equals(other.title)
            && trackType == other.trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The enum is written by name, which createFromParcel turns back into the value with
        // valueOf.
        dest.writeString(trackType.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
