/*
 * A read-only view of each audio file's cache progress and status, plus a callback that reports
 * each status change.
 */
package com.zalvolor.refaatmohmdmp3;

/**
 * What a cache of audio files answers for each file, keyed by its URL.
 */
public interface AudioCacheApi {

    /**
     * The saved playback position in milliseconds.
     */
    int getProgress(String fileName);

    CacheItem.CacheStatus getStatus(String fileName);

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
