/*
 * Carries one playable entry whose string fields default to empty, except description. The url
 * both identifies the item and decides how it is played: the url's prefix classifies it, and
 * trackType marks a live stream. writeToParcel and the private Parcel constructor must keep the
 * same field order.
 */
package com.zalvolor.refaatmohmdmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or stream of a playlist. It travels in broadcasts as a parcel.
 */
public class AudioItem implements Parcelable {

    public String url = "";
    public String title = "";
    /**
     * Has no default, unlike the other strings, so it can be null; a Parcel writes and reads null
     * back as null.
     */
    public String description;
    public String artist = "";
    public String album = "";
    /** As the podcast feed gives it. */
    public String date = "";
    /** Seconds. */
    public int duration;
    /** "audio" for an episode file, "live" for a live stream. */
    public String trackType = "";

    public AudioItem() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must be added at
     * the same place in both.
     */
    private AudioItem(Parcel source) {
        url = source.readString();
        title = source.readString();
        description = source.readString();
        artist = source.readString();
        album = source.readString();
        date = source.readString();
        duration = source.readInt();
        trackType = source.readString();
    }

    /**
     * Items are the same when they play the same URL, so a parcelled copy matches its original.
     */
    public boolean isSame(AudioItem other) {
        // A null other gives false, and no field other than url is compared.
        return other != null && url.equals(other.url);
    }

    public boolean isRemote() {
        // Live items are excluded even with an http or https URL; for example, trackType "live"
        // with an https URL gives false.
        return !isLive() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return url.startsWith("file://") || url.startsWith("/");
    }

    public boolean isResource() {
        return url.startsWith("android.resource://");
    }

    public boolean isLive() {
        return "live".equals(trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
