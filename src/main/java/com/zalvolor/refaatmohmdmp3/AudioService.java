/*
 * Holds one MediaPlayer at a time for the current playlist item. play releases any old player,
 * picks the data source by the kind of URL, and prepares asynchronously; onPrepared then seeks to
 * the start position and starts. Every state change passes through setState. setState mirrors the
 * state into the playlist and into the cache status of the item's URL, sends STATE_CHANGED, and
 * starts or stops the one-second position ticker. Commands arrive as PLAY, PAUSE and STOP intents
 * in onStartCommand. AudioCacheService is bound on creation and used to find cached files and
 * record statuses.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer: local files, resources, files that
 * AudioCacheService holds, or streams. State, position and track changes go out as local
 * broadcasts, and the playlist and the item's cache status follow playback.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  /**
   * The running instance, for the playlist manager's static hooks (called on its worker thread).
   */
  private static volatile AudioService instance;

  /**
   * Taken from the PLAY intent's PLAYER_TYPE extra, kept when the extra is absent, and sent in
   * each STATE_CHANGED.
   */
  public int playerType;
  public PlaybackState state = PlaybackState.Stopped;
  /**
   * -1 until the first play; onCompletion advances it by one.
   */
  public int currentIndex = -1;

  private Playlist playlist;
  private MediaPlayer player;
  /**
   * True only from onPrepared until the next release, and it guards the player calls that need a
   * prepared player.
   */
  private boolean prepared;
  /**
   * Set by play from the chosen data source; this and cachedFile are both false for resources and
   * local files.
   */
  private boolean streaming;
  private boolean cachedFile;
  private boolean continuousPlay;
  /**
   * Where the track starts once prepared, in milliseconds.
   */
  private int startPosition;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Broadcasts the position, then again every second until playback leaves Playing.
   */
  private final Runnable positionUpdater = new Runnable() {
    @Override public void run() {
      Intent intent = broadcast("com.zalvolor.refaatmohmdmp3.broadcast.POSITION_CHANGED");
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FILE", getCurrentItem().url);
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.SEEK_POSITION", getPosition());
      broadcastManager.sendBroadcast(intent);
      // Reposts itself. setState removes it on every change and posts it again only for Playing,
      // so at most one ticker runs.
      handler.postDelayed(this, 1000);
    }
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      // Until this runs, cacheService is null, so play streams instead of using cached files and
      // setState records no cache status.
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
    }
    @Override public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  /**
   * Handed a freshly loaded playlist before it becomes current: when it describes the one this
   * service plays, it takes the live index and state, so screens that show it show the live track.
   */
  public static void onPlaylistLoaded(Playlist playlist) {
    AudioService service = instance;
    // instance is read once into a local, so an onDestroy that clears it cannot slip in between
    // the check and the use.
    if(service != null && playlist.isSame(service.playlist))
      service.carryOver(playlist);
  }

  /**
   * Handed a freshly expanded playlist before it becomes current, as onPlaylistLoaded is.
   */
  public static void onPlaylistExpanded(Playlist playlist) { onPlaylistLoaded(playlist); }

  public Playlist getPlaylist() { return playlist; }

  /**
   * Another instance of the same playlist takes over the live index and state; a different
   * playlist stops what is playing first.
   */
  public void setPlaylist(Playlist playlist) {
    // A null playlist takes the stop branch.
    if(playlist != null && playlist.isSame(this.playlist))
      carryOver(playlist);
    else
      stop();
    // currentIndex is not reset here, so a later PLAY without TRACK_INDEX uses the old index in
    // the new playlist.
    this.playlist = playlist;
  }

  private void carryOver(Playlist playlist) {
    // Only the index and state are copied into the other instance.
    playlist.setCurrentIndex(currentIndex);
    playlist.state = state;
  }

  public int getPlayerType() { return playerType; }

  public AudioItem getCurrentItem() {
    AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
    // Never null; when there is no playlist or it gives no item, a new empty item with an empty
    // url is returned, which setState uses to skip the cache update.
    return item != null ? item : new AudioItem();
  }

  public PlaybackState getState() { return state; }
  public boolean isPlaying() { return state == PlaybackState.Playing; }
  public boolean isPaused() { return state == PlaybackState.Paused; }
  public boolean isPrepared() { return prepared; }
  public boolean isStreaming() { return player != null && streaming; }
  public boolean isPlayingCachedFile() { return player != null && cachedFile; }
  /**
   * -1 when no player is prepared.
   */
  public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }
  /**
   * 0 before preparation, unlike the -1 from getPosition.
   */
  public int getDuration() { return prepared ? player.getDuration() : 0; }

  /**
   * Before the player is prepared, the position is kept as the start position.
   */
  public void seekTo(int millis) {
    // For example, seekTo(30000) before onPrepared makes the track start at 30 seconds.
    if(prepared)
      player.seekTo(millis);
    else
      startPosition = millis;
  }

  public void setContinuousPlay(boolean continuousPlay) { this.continuousPlay = continuousPlay; }

  private Intent broadcast(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  /**
   * Playlist, cache status, broadcast and position updates follow the new state.
   */
  private void setState(PlaybackState newState) {
    state = newState;
    if(playlist != null)
      playlist.state = newState;
    AudioItem item = getCurrentItem();
    // Playing a stream records STREAMING and playing anything else records PLAYING; Preparing maps
    // to null, so no cache status is recorded for it.
    CacheStatus status = newState == PlaybackState.Playing ? (streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING) :
        newState == PlaybackState.Paused ? CacheStatus.PAUSED :
        newState == PlaybackState.Stopped ? CacheStatus.STOPPED : null;
    // Skipped until the cache service is bound, and for the empty item.
    if(status != null && cacheService != null && item.url.length() > 0)
      cacheService.setStatus(item.url, status);
    // Removed on every change so that two tickers never run; posting again sends a position right
    // away.
    handler.removeCallbacks(positionUpdater);
    if(newState == PlaybackState.Playing)
      handler.post(positionUpdater);
    Intent intent = broadcast("com.zalvolor.refaatmohmdmp3.broadcast.STATE_CHANGED");
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.STATE", newState.name());
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", playerType);
    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.CURRENT_ITEM", item);
    broadcastManager.sendBroadcast(intent);
  }

  private void release() {
    if(player != null) {
      player.release();
      // Set to null so that isStreaming and isPlayingCachedFile report false once the player is
      // released.
      player = null;
    }
    prepared = false;
  }

  private void play(int index, int millis) {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    // With no playlist, or no item at the index, nothing happens and the current playback
    // continues.
    if(item == null)
      return;
    // The old player is released first; if the service was not Stopped, Stopped is broadcast
    // before the new Preparing.
    stop();
    currentIndex = index;
    // The playlist's index is set before preparation starts, so the chosen track is current while
    // it loads.
    playlist.setCurrentIndex(index);
    startPosition = millis;
    streaming = false;
    cachedFile = false;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if(item.isResource())
        player.setDataSource(this, Uri.parse(item.url));
      else if(item.isLocalFile())
        player.setDataSource(item.url.startsWith("file://") ? item.url.substring(7) : item.url);
      else if(cacheService != null && cacheService.isAvailable(item.url)) {
        cachedFile = true;
        player.setDataSource(cacheService.getFilePath(item.url));
      } else {
        streaming = true;
        player.setDataSource(item.url);
      }
      // Preparation finishes later in onPrepared or onError; Preparing is broadcast as soon as it
      // starts.
      player.prepareAsync();
      setState(PlaybackState.Preparing);
    } catch(IOException | IllegalArgumentException e) {
      // A bad path or URL fails here at once, broadcasting Stopped and then ERROR.
      fail();
    }
  }

  private void stop() {
    release();
    // Avoids a second Stopped broadcast when playback is already stopped.
    if(state != PlaybackState.Stopped)
      setState(PlaybackState.Stopped);
  }

  private void fail() {
    release();
    // Unlike stop, always broadcasts Stopped, even when already stopped, and then ERROR.
    setState(PlaybackState.Stopped);
    broadcastManager.sendBroadcast(broadcast("com.zalvolor.refaatmohmdmp3.broadcast.ERROR"));
  }

  @Override public void onPrepared(MediaPlayer mp) {
    prepared = true;
    // Only a positive start position seeks; 0 starts from the beginning.
    if(startPosition > 0)
      mp.seekTo(startPosition);
    mp.start();
    setState(PlaybackState.Playing);
  }

  /**
   * With continuous play on, moves to the next item; after the last one, or without it, stops.
   */
  @Override public void onCompletion(MediaPlayer mp) {
    int next = currentIndex + 1;
    // For example, finishing index 2 plays index 3 from 0 after TRACK_CHANGED when the playlist
    // has an item at 3; otherwise playback stops.
    if(continuousPlay && playlist != null && playlist.getItem(next) != null) {
      Intent intent = broadcast("com.zalvolor.refaatmohmdmp3.broadcast.TRACK_CHANGED");
      intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", next);
      broadcastManager.sendBroadcast(intent);
      play(next, 0);
    } else
      stop();
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
    // well.
    return true;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    bindService(new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.START", null, this, AudioCacheService.class),
        cacheConnection, Context.BIND_AUTO_CREATE);
    // Published last, so the static hooks only ever see an instance whose broadcast manager is
    // set.
    instance = this;
  }

  @Override
  public void onDestroy() {
    // Cleared first, so the static hooks stop reaching this instance while it shuts down.
    instance = null;
    handler.removeCallbacks(positionUpdater);
    release();
    // Pairs with the bindService call in onCreate.
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if("com.zalvolor.refaatmohmdmp3.audio.action.PLAY".equals(action)) {
      // The launcher's "download and play" reaches a service that has no playlist yet.
      if(playlist == null)
        playlist = Podcast21633_PlaylistManager.getCurrentPlaylist();
      // Defaults to the current index, so a PLAY without TRACK_INDEX resumes or restarts the
      // current track.
      int index = intent.getIntExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", currentIndex);
      playerType = intent.getIntExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", playerType);
      // Resumes only the same track while it is paused, continuing from where it paused. Any other
      // case, including the same track while it is playing or preparing, restarts through play at
      // SEEK_TO, which defaults to 0.
      if(index == currentIndex && state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      } else
        play(index, intent.getIntExtra("com.zalvolor.refaatmohmdmp3.extra.SEEK_TO", 0));
    } else if("com.zalvolor.refaatmohmdmp3.audio.action.PAUSE".equals(action)) {
      // Ignored while preparing or stopped, because only a started player can pause.
      if(state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    } else if("com.zalvolor.refaatmohmdmp3.audio.action.STOP".equals(action)) {
      stop();
    }
    // START needs nothing beyond the service running.
    return START_NOT_STICKY;
  }
}
