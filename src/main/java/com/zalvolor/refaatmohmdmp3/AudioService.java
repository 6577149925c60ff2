package com.zalvolor.refaatmohmdmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// STUB: signatures only; to be written.
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    public int currentIndex = -1;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public int getPlayerType() { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public PlaybackState getState() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPrepared() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlayingCachedFile() { throw new UnsupportedOperationException("TODO"); }
    public int getPosition() { throw new UnsupportedOperationException("TODO"); }
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(int millis) { throw new UnsupportedOperationException("TODO"); }
    public void setContinuousPlay(boolean continuousPlay) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
