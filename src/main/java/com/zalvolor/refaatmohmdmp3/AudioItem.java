package com.zalvolor.refaatmohmdmp3;

import android.os.Parcel;
import android.os.Parcelable;

// STUB: signatures only; to be written.
public class AudioItem implements Parcelable {

    public String url = "";
    public String title = "";
    public String description;
    public String artist = "";
    public String album = "";
    public String date = "";
    /** Seconds. */
    public int duration;
    public String trackType = "";

    public AudioItem() {
    }

    public boolean isSame(AudioItem other) { throw new UnsupportedOperationException("TODO"); }
    public boolean isRemote() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLocalFile() { throw new UnsupportedOperationException("TODO"); }
    public boolean isResource() { throw new UnsupportedOperationException("TODO"); }
    public boolean isLive() { throw new UnsupportedOperationException("TODO"); }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("TODO"); }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel source) { throw new UnsupportedOperationException("TODO"); }
        @Override public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
