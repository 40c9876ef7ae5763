/*
 * Models one playlist track and carries it between components as a Parcelable. Identity is the
 * uri, title and source; the artist, album, year and description are left out of it. The shared
 * EMPTY instance never counts as the same track as anything. Source codes arrive as strings and
 * fall back to FILE.
 */
package com.mivorio.dev28487.app291093;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: an asset, a file on the web, or a live stream. */
public final class AudioItem implements Parcelable {
    /**
     * Kind of item. The track-type arrays hold each kind's code, an int written as a string; an
     * unknown code is a file.
     */
    public enum Source {
        ASSET("0"),
        FILE("1"),
        LIVE_STREAM("2"),
        STATION_LIST("3");

        private final String code;

        Source(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A remote station list (.m3u / .pls), expanded into its streams. */
        public boolean isStationList() {
            return this == STATION_LIST;
        }

        public static Source parse(String code) {
            for (Source source : values()) {
                // Whitespace around the code is ignored. A null code matches nothing, so it gives
                // FILE. Example: " 2 " gives LIVE_STREAM, and "9" gives FILE.
                if (source.code.equals(code == null ? null : code.trim())) {
                    return source;
                }
            }
            return FILE;
        }
    }

    /**
     * With an empty uri and source FILE, isRemote and isDownloadable are both false for this
     * instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Source.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The one placeholder for "no current item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // Only FILE items over http or https can be cached. Assets, live streams and station lists
        // cannot.
        return source == Source.FILE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Unlike equals, this excludes EMPTY on either side, so two empty placeholders are never
        // the same track.
        return other != null && this != EMPTY && other != EMPTY && equals(other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Uses only the uri and source, leaving out the title. It still agrees with equals,
        // because equal items share both values.
        return (uri == null ? 0 : uri.hashCode()) * 31 + source.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the order createFromParcel reads them back, and the two must
        // change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The source travels as its enum name and is restored with valueOf.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
