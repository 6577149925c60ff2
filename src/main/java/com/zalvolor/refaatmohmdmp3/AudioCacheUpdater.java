package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written.
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
