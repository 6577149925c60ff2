package com.zalvolor.refaatmohmdmp3;

import android.content.Context;

import java.io.IOException;

// STUB: signatures only; to be written.
public class Playlist {

    public String id = "";
    public String title = "";
    public String link = "";
    public String description = "";
    public String author = "";
    public String imageUrl = "";
    public String ownerClassName = "";
    public String ownerName = "";
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    public Playlist(String id, String title) { throw new UnsupportedOperationException("TODO"); }
    public Playlist(PlaylistFile file, Context context) { throw new UnsupportedOperationException("TODO"); }

    public int size() { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
    public boolean hasItem(int index) { throw new UnsupportedOperationException("TODO"); }
    public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
    public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public boolean isSame(Playlist other) { throw new UnsupportedOperationException("TODO"); }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String link = "";
        public String description = "";
        public String author = "";
        public String imageUrl = "";

        public PlaylistExpander(String id, String title) { throw new UnsupportedOperationException("TODO"); }
        public void cancel() { throw new UnsupportedOperationException("TODO"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
        public PlaylistExpander withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) { throw new UnsupportedOperationException("TODO"); }
        public Playlist build() { throw new UnsupportedOperationException("TODO"); }
    }

    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile FileState state = FileState.PENDING;
        public long savedTimeMillis;

        public PlaylistFile() { }
        public PlaylistFile(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
        public boolean isCancelled() { throw new UnsupportedOperationException("TODO"); }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
        public void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
    }
}
