/*
 * Holds the cache record of one episode as public fields with empty or zero defaults: its URL, the
 * cached file name, a status from the enum below, the saved position and a downloaded flag.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;

/**
 * One episode in the audio cache, keyed by its URL.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int descriptionId;

        CacheStatus(int descriptionId) {
            this.descriptionId = descriptionId;
        }

        /**
         * The resource id is looked up on each call, so the text follows the context's current
         * language.
         */
        public String getDescription(Context context) {
            return context.getString(descriptionId);
        }
    }

    public String url = "";
    /**
     * The name of the downloaded file in the cache directory; empty until a download is started.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The saved playback position in milliseconds.
     */
    public int progress;
    public boolean downloaded;

    public CacheItem() {
    }

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * Returns a new instance on every call, so changing one empty item never changes another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
