package com.zalvolor.refaatmohmdmp3;

import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

// STUB: signatures only; to be written.
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isInCache(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public boolean isAvailable(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public CacheStatus getStatus(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public void setStatus(String fileName, CacheStatus status) { throw new UnsupportedOperationException("TODO"); }
    public void setDownloaded(String fileName, boolean downloaded) { throw new UnsupportedOperationException("TODO"); }
    public int getProgress(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(String fileName, int progress) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(String fileName, int progress, CacheStatus status) { throw new UnsupportedOperationException("TODO"); }
    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    public String createFileName(String url) { throw new UnsupportedOperationException("TODO"); }
    public void setFileName(String fileName, String name) { throw new UnsupportedOperationException("TODO"); }
    public String getFileName(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public String getFilePath(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem getItem(String fileName) { throw new UnsupportedOperationException("TODO"); }
    public void merge(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
}
