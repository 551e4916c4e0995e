/*
 * Parcelable track description: an address or asset name, a source type, display text, and
 * optional tag fields (artist, album, year). The type decides how a track is reached: isRemote
 * covers url and stream, while isCacheable covers url alone. The parcel stores the type as its
 * word and reads it back through fromWord, so the field order in writeToParcel and
 * createFromParcel must stay the same.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type is one of the words that the R.array.*_track_types
 * arrays hold: "asset" (a file in the APK assets, under the playlist's asset folder), "file" (a path
 * on the device), "url" (an on-demand address, may be downloaded to the cache) or "stream" (a live
 * stream address). An unknown word reads as "asset".
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET("asset"), FILE("file"), URL("url"), STREAM("stream");

        public final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isRemote() {
            return this == URL || this == STREAM;
        }

        public static Type fromWord(String word) {
            // The match trims and ignores case, so " URL " gives URL. Null and unknown words both
            // fall through to ASSET.
            for (Type type : values())
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim()))
                    return type;
            return ASSET;
        }
    }

    /**
     * A single shared instance returned by every empty() call, so callers must not change its
     * public fields.
     */
    private static final AudioItem EMPTY = new AudioItem("", Type.FILE, "", "");

    public String uri;
    public Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Remote tracks also share their address. */
    public boolean isRemote() {
        return type.isRemote();
    }

    /** Only on-demand addresses may be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Requires the same type and an equal, non-null uri; titles and tags are ignored. Two
        // items whose uri is null are never the same.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.word);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: uri,
            // type word, title, description.
            AudioItem item = new AudioItem(in.readString(), Type.fromWord(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
