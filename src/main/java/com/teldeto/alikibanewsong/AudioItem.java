/*
 * Carries a track's type, url and text fields. The constructor fills defaults and derives
 * streamInfo from the type. Comparisons need a matching type and a non-empty url, and the
 * Parcelable part copies the seven string fields in a fixed order.
 */
package com.teldeto.alikibanewsong;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type says where the url points: an asset in the playlist folder,
 * a file on the device, a remote song, or a live stream.
 */
public class AudioItem implements Parcelable {
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_LIVE = "live";

    /**
     * Built with an empty url, so isSameTrack never matches it, though sameTrack(EMPTY, EMPTY) is
     * true by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(TYPE_FILE, "", "", "");

    public final String type;
    public final String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public final StreamInfo streamInfo;

    public static final class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String type, String url, String title, String description) {
        // A null type becomes TYPE_ASSET and a null url becomes empty, so later methods call into
        // type and url without null checks.
        this.type = type != null ? type : TYPE_ASSET;
        this.url = url != null ? url : "";
        this.title = title;
        this.description = description;
        // Fixed at construction: only type "live" gives a live stream, whatever the url.
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(this.type));
    }

    /** The shared item that stands for no track; its empty url matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    public boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** Remote tracks put their url in shared text, so that others can open it. */
    public boolean shouldShowUrl() {
        return isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Two items with empty urls never count as the same track, even with equal types.
        return other != null && type.equals(other.type) && url.length() > 0 && url.equals(other.url);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This write order must match the read order in CREATOR exactly.
        out.writeString(type);
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The four constructor reads take type, url, title and description in written order;
            // streamInfo is not parceled and is rebuilt from the type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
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
