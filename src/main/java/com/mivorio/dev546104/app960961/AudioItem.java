/*
 * Holds a track's uri, display fields and TrackType; the is* queries decide what can be done with
 * the track from its type alone. isSameAs compares uri and type, not the title or other metadata.
 * The Parcel form has seven strings in a fixed order, which CREATOR reads back in that order, with
 * the type stored by its enum name.
 */
package com.mivorio.dev546104.app960961;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is relative to the playlist's asset folder for an asset, and a
 * web address for anything else. Parcelable, so a screen can keep it across recreation and hand
 * it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track that a family's track_types array names, in lower case.
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    // Stands for "no item", e.g. while another list plays.
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    /**
     * artist, album and year start out null; only direct field writes and the parcel reader set
     * them.
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which the cache can download. Live streams have no end to download.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when the uri is a web address worth sharing: remote files and live streams.
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two null uris as equal; a null other is never the same.
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not, whichever side the null is on.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null. The order here must match createFromParcel exactly.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must not be null here, because name() is called on it.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null first and set after the three metadata strings, because
            // its string comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
