/*
 * A playlist entry that can travel between components as a Parcelable. For playback, identity is
 * type plus uri (isSameTrack), not the tag fields. writeToParcel and CREATOR must keep the same
 * field order: uri, type name, title, description, album, artist, year.
 */
package com.mivorio.dev794332.app991582;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One entry of a playlist. Asset uris are relative to the playlist's folder; the other kinds
 * hold a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track_types array names, in lower case: "asset", "remote",
     * "stream" and "playlist" (an M3U or PLS list that the expander replaces by its entries).
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type of(String name) {
            // Case and surrounding spaces are ignored, so " Remote " gives REMOTE; an unknown name
            // makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        String key() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Its fields are public and mutable, so a change to this shared instance shows in every
     * empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", Type.REMOTE, null, null);

    public String uri;
    public Type type;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    AudioItem(String uri, Type type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for "no track": it is the same track as no list entry.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * True when the uri is a URL that can be shared.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isSameTrack(AudioItem other) {
        // Equal uris with different types are different tracks; TextUtils.equals treats two null
        // uris as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The enum name is written, not its ordinal, and CREATOR reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads match the first four
            // writes in order.
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
