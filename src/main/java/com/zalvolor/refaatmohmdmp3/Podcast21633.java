package com.zalvolor.refaatmohmdmp3;

import android.app.PendingIntent;
import android.content.Context;

// STUB: signatures only; to be written.
public class Podcast21633 extends AndromoActivity {

    @Override
    protected void setContentView() {
        throw new UnsupportedOperationException("TODO");
    }

    public static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int notificationId) { throw new UnsupportedOperationException("TODO"); }
}
