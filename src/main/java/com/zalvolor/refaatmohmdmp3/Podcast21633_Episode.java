/*
 * Shows one podcast episode from a playlist, controls its playback, and manages its offline copy.
 * In onStart it binds to an audio playback service and an audio cache service and registers three
 * local broadcast receivers. In onStop it saves the cache, unbinds both services and unregisters
 * the receivers, so the service fields hold usable references only between those two calls. The
 * playlist comes from the playlist manager, and showTrack fills the views for trackIndex, then
 * brings the menus and controls in line with the cache status and the service state. Clicks and
 * menu items call the bound services directly, or send action intents through startService when
 * the cache service is not bound. Broadcasts from the services update the seek bar, status text,
 * download progress and menu visibility, but only when they concern the episode on screen.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast21633_Episode extends AndromoActivity
{
    /**
     * Key of the intent extra that carries the index of the episode to show. onCreate, onStart and
     * onNewIntent all read it with -1 as the default, meaning no index was given.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     * Bundle.getInt returns 0 when the key is absent.
     */
    private static final String TRACK = "Track";
    /**
     * Static flag read by both menus. When it is false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and onCreateContextMenu leaves out the two download entries. The
     * context menu's cancel and delete entries are not gated by it.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Position of this podcast in the parent class list, set once in onCreate. It stays -1 when no
     * entry matches, and showTrack passes it to ActivityNames.getName.
     */
    int parentIndex = -1;
    /**
     * Index of the shown episode within playlist, or -1 until showTrack accepts an index that has
     * an item. Every URL, cache status and saved-progress lookup in this class is keyed through
     * it.
     */
    private int trackIndex = -1;
    /**
     * Read only by onCreateOptionsMenu: when it is false the share item is removed from the
     * options menu, and when it is true the item is pinned to the action bar.
     */
    private boolean shareEnabled = false;
    /**
     * Reloaded from the preferences on each onStart. In playTrack it decides whether a remote
     * episode that is not cached is streamed or downloaded first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the constructor that takes no looper, so it posts to the thread that builds the
     * activity. It runs the delayed status restore after a deletion.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * This item and the next three are cached by onCreateOptionsMenu so that refreshMenuItems and
     * onPrepareOptionsMenu can toggle their visibility. They stay null until the menu has been
     * created.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references from here to buttonsView are looked up lazily with findViewById and then
     * cached. onStop clears statusText and seekBar so they are looked up again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible while playback of this track is paused.
     */
    private boolean blinkOn;
    /**
     * True only while a connected, non-null audio service is held. onServiceDisconnected and
     * onStop set it back to false.
     */
    private boolean audioServiceConnected;
    private boolean cacheServiceBound;
    /**
     * These two listeners are shared by the play and pause buttons and by the buttons container.
     * updatePlayPauseButtons swaps which of them the container uses.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Connection to the audio service. On connect it reconciles this activity's playlist with the
     * one the service holds, then restores the blink state if the service is paused on this track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is read through its reference.
            // If the reference yields null, the connection is left marked as not connected.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            if (audioService == null)
                return;
            audioServiceConnected = true;
            // The seek bar is refreshed before the playlist reconciliation below, so it compares
            // against the playlist instance held at this moment.
            updateSeekBar();
            if (playlist != null)
            {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds the same playlist, its instance is
                // adopted. If it holds a different playlist that is preparing, playing or paused,
                // that playlist keeps playing. If it holds a different idle playlist, or none at
                // all, it is replaced with this one.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSame(currentPlaylist))
                    {
                        // Adopting the service's own instance means later reads of getCurrentIndex
                        // and getCurrentItem reflect the track the service moves to.
                        playlist = currentPlaylist;
                    }
                    else if (currentPlaylist.state == AudioService.PlaybackState.Preparing ||
                            currentPlaylist.state == AudioService.PlaybackState.Playing ||
                            currentPlaylist.state == AudioService.PlaybackState.Paused)
                    {
                        // Do nothing when current playlist is different but still playing
                    }
                    else
                    {
                        // The service holds a different playlist than this one,
                        // so update the service with this playlist
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value this activity sends in PLAYER_TYPE
                        // extras and requires in STATE_CHANGED broadcasts, so the service's events
                        // are routed back to this screen.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Branch for when the service has no playlist or an empty one: it is given
                    // this activity's playlist outright.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Invalidating the menu makes onPrepareOptionsMenu re-evaluate the
                // goto-current-track and download items now that a service is available.
                supportInvalidateOptionsMenu();
                // The blink is restarted only when the service is paused on the same playlist
                // position and the same item, which matches the Paused mapping in syncWithService.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (item.isSame(currentItem))
                        {
                            startBlink();
                        }
                    }
                }
            }
            else
            {
                // Branch for when no playlist is held yet. The service's playlist is adopted only
                // if it was started with player type 2 and its owner matches this class, either by
                // exact class name or because the class name contains the owner name. Its current
                // track is then shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String className = Podcast21633_Episode.this.getClass().getName();
                        // For example, an ownerName of "Podcast21633" matches because the class
                        // name "com.zalvolor.refaatmohmdmp3.Podcast21633_Episode" contains it.
                        if (className.equals(currentPlaylist.ownerClassName) || className.contains(currentPlaylist.ownerName))
                        {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Handles an unexpected disconnect. onStop performs the same reset when it unbinds on
            // purpose.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    private boolean audioBindRequested;
    /**
     * Connection to the cache service. On connect it loads the shared cache data and selects this
     * podcast's cache file before any lookup, then refreshes the status, the saved position and
     * the menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // The bound flag is set even when the reference yields no service. onStart's else
            // branch therefore checks cacheService for null before using it.
            cacheServiceBound = true;
            if (cacheService != null)
            {
                // The shared file is loaded and merged first and this podcast's file is made
                // current second. The getStatus and getProgress calls below run only after both
                // steps.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.setCurrent("Podcast21633_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshStatus(item.url);
                        // If the audio service already sits on this position of the same playlist,
                        // the live position set by updateSeekBar takes precedence. Only otherwise
                        // is the saved position from the cache applied.
                        boolean restoredProgress = false;
                        if (audioService != null)
                        {
                            if (playlist.isSame(audioService.getPlaylist()))
                            {
                                if (audioService.currentIndex == trackIndex)
                                {
                                    restoredProgress = true;
                                }
                            }
                        }
                        if (!restoredProgress)
                        {
                            restoreProgress(item.url);
                        }
                    }
                    // Runs whenever a playlist is held, even when trackIndex has no item. In that
                    // case the empty URL hides the download items.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    private boolean cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private int toolbarColor;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Each tick shows or hides the current-time text according to blinkOn and then flips it. Ticks
     * are skipped while the view has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second. It re-posts itself on the seek bar only while the
     * service is playing, so a pause performs one last update and then the loop ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentFile = false;
                if (playlist != null)
                {
                    if (playlist.isSame(audioService.getPlaylist()))
                    {
                        if (audioService.currentIndex == trackIndex)
                        {
                            isCurrentFile = true;
                        }
                    }
                }
                if (isCurrentFile)
                {
                    // Positions are in milliseconds. The seek bar's maximum is set in the same
                    // unit by updateSeekBar (the service duration) and by showTrack (seconds times
                    // 1000).
                    int millis = audioService.getPosition();
                    if (millis > 0)
                    {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormatter.formatMillis(millis));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns 0 when no seek bar exists. playTrack uses this value as the start position, so
     * playback starts where the bar shows.
     */
    private int getSeekProgress()
    {
        int result = 0;
        SeekBar theSeekBar = getSeekBar();
        if (theSeekBar != null)
        {
            result = theSeekBar.getProgress();
        }
        return result;
    }

    /**
     * Lazy lookup that also fills the seekBar field. Callers rely on this and use the field
     * directly after a non-null return.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Broadcast
     * handlers check that their URI is non-empty before comparing, so the empty string never
     * matches one.
     */
    private String getCurrentTrackUrl()
    {
        String url = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                url = item.url;
            }
        }
        return url;
    }

    /**
     * Does nothing while the cache service is not bound, leaving the status text as it was.
     */
    private void refreshStatus(final String url)
    {
        if (cacheService != null)
        {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            showStatus(status);
        }
    }

    /**
     * The goto item should be visible only when the service holds this playlist and its current
     * index differs from the shown track. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean found = false;
            if (audioService != null && trackIndex != -1)
            {
                if (isPlaylistActive() && !isCurrentTrack())
                {
                    found = true;
                }
            }
            if (visible != found)
            {
                gotoCurrentTrackItem.setVisible(found);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Replacing the stored intent means the TRACK_INDEX read by later getIntent calls in onStart
     * comes from this intent. The playlist manager's playlist is adopted only when it has one.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist thePlaylist = Podcast21633_PlaylistManager.getCurrentPlaylist();
            if (thePlaylist != null)
            {
                playlist = thePlaylist;
            }

            int index = intent.getIntExtra(TRACK_INDEX, -1);
            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    /**
     * Compares the playlist's own current index with trackIndex. That index follows the service
     * only when the playlist instance is the one adopted from it.
     */
    private boolean isCurrentTrack()
    {
        boolean result = false;
        if (playlist != null)
        {
            if (playlist.getCurrentIndex() == trackIndex)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * True only when the audio service is bound and holds a playlist that isSame as this one.
     * Rewind and stop act only in that case.
     */
    private boolean isPlaylistActive()
    {
        boolean result = true;
        if (audioService == null || playlist == null || !playlist.isSame(audioService.getPlaylist()))
        {
            result = false;
        }
        return result;
    }

    /**
     * This setter and the ones below look up their view on first use, and do nothing if the layout
     * lacks it.
     */
    private void setCurrentTime(final String time)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(time);
        }
    }

    private void setTimeTotal(final String time)
    {
        if (timeTotalText == null)
        {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(time);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own description.
     */
    private void showStatus(final CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Writes raw text for the buffering, deleted, error and download-progress messages. The next
     * showStatus call overwrites it.
     */
    private void setStatusMessage(final String text)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Resets only the display to zero. The service position and the saved progress in the cache
     * are left untouched.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies only a positive saved position. Zero leaves the seek bar at its current value.
     */
    private void restoreProgress(final String url)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(url);
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    private void startBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the time view is known, and forces it visible so a blink that ended on an
     * invisible tick does not leave the time hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && timeCurrentText != null)
        {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same playlist and its currentIndex is this track,
     * whatever the playback state. Callers that need playback to be active also check isPlaying or
     * isPaused.
     */
    private boolean isCurrentTrackPlaying()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSame(audioService.getPlaylist()))
            {
                if (audioService.currentIndex == trackIndex)
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(final String url)
    {
        boolean result = false;
        if (url != null && url.length() > 0)
        {
            String currentFile = getCurrentTrackUrl();
            if (url.equals(currentFile))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Looks the seek bar up again, then takes the position from the live service when it is
     * prepared on this track, and otherwise from the saved cache progress. It also installs the
     * drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentFile = false;
            if (playlist != null)
            {
                if (playlist.isSame(audioService.getPlaylist()))
                {
                    if (audioService.currentIndex == trackIndex)
                    {
                        isCurrentFile = true;
                    }
                }
            }
            // For example, if the service is prepared on this track with duration 180000 and
            // position 42000, the maximum becomes 180000, the progress 42000, and both time labels
            // are formatted from those milliseconds.
            if (audioService.isPrepared() && isCurrentFile)
            {
                seekBar.setMax(audioService.getDuration());
                int millis = audioService.getPosition();
                String time = "0:00";
                if (millis > 0)
                {
                    seekBar.setProgress(millis);
                    time = TimeFormatter.formatMillis(millis);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                setCurrentTime(time);
                millis = audioService.getDuration();
                String duration = "0:00";
                if (millis > 0)
                {
                    duration = TimeFormatter.formatMillis(millis);
                }
                setTimeTotal(duration);
                if (audioService.isPlaying())
                {
                    // Starts the once-a-second progressUpdater loop, which stops by itself when
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                // Branch for when the service is not on this track: the saved position is shown.
                // Without a cache service or an item, only the bar is zeroed and the time text is
                // left as it was.
                if (cacheService != null && item != null)
                {
                    int millis = cacheService.getProgress(item.url);
                    String time = "0:00";
                    if (millis > 0)
                    {
                        seekBar.setProgress(millis);
                        time = TimeFormatter.formatMillis(millis);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call, so only the latest one is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    boolean isCurrentFile = false;
                    // Only user drags are handled. The programmatic setProgress calls from the
                    // updater and the broadcasts report fromUser as false, so they never seek the
                    // service back.
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            if (playlist != null)
                            {
                                if (playlist.isSame(audioService.getPlaylist()))
                                {
                                    if (audioService.currentIndex == trackIndex)
                                    {
                                        isCurrentFile = true;
                                    }
                                }
                            }
                            if (isCurrentFile)
                            {
                                // The service seeks only when it is on this track. Otherwise the
                                // dragged position is just saved, and playTrack later starts from
                                // it through getSeekProgress.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (cacheService != null)
                            {
                                String url = getCurrentTrackUrl();
                                // Every intermediate position during a drag is stored, so the last
                                // one reached becomes the saved progress.
                                cacheService.setProgress(url, progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // The pause button is shown only when the service is playing and on this track. Every
            // other case shows the play button.
            boolean show = true;
            if (!audioService.isPlaying() || !isCurrentFile)
            {
                show = false;
            }
            updatePlayPauseButtons(show);
        }
    }

    /**
     * When playing is true, the pause button is shown and container clicks go to pauseListener.
     * When it is false, the play button is shown and clicks go to playListener.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service, and also when the status is queued, downloading,
     * downloaded or playing. Any other status, NONE included, allows a download.
     */
    private boolean isDownloadable(final String url)
    {
        boolean result = true;
        if (cacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED ||
                    status == CacheItem.CacheStatus.PLAYING)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Matches only DOWNLOADING. refreshMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(final String url)
    {
        boolean result = false;
        if (cacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.DOWNLOADING)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * True for both QUEUED and DOWNLOADING, so a download that has not started yet can still be
     * cancelled.
     */
    private boolean isQueuedOrDownloading(final String url)
    {
        boolean result = false;

        if (cacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING)
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns NONE while the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(final String url)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService == null)
        {
            status = CacheItem.CacheStatus.NONE;
        }
        else
        {
            status = cacheService.getStatus(url);
        }
        return status;
    }

    /**
     * A known cache status wins over the fallback. For example, a downloaded file that starts
     * playing shows DOWNLOADED's description, while NONE or an unbound cache shows defaultStatus,
     * here PLAYING.
     */
    private CacheItem.CacheStatus resolveStatus(final String url,
                                                final CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
        {
            status = cacheService.getStatus(url);
        }
        if (status != CacheItem.CacheStatus.NONE)
        {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Brings buttons, seek bar, blink and status in line with the service's current state when the
     * service is on the shown track. It uses the same mapping as the STATE_CHANGED handler in
     * AudioServiceReceiver, so keep the two in step.
     */
    private void syncWithService()
    {
        // Does nothing when the service is not on this track, leaving the views as showTrack set
        // them.
        if (isCurrentTrackPlaying())
        {
            boolean isPlaying = audioService.isPlaying();
            // The buttons follow isPlaying, while the status, blink and seek bar follow getState
            // below.
            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState serviceState = audioService.getState();

            if (serviceState == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlink();
                showStatus(resolveStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING));
            }
            else if (serviceState == AudioService.PlaybackState.Paused)
            {
                startBlink();
                showStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (serviceState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                stopBlink();
                showStatus(resolveStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED));
            }
            else if (serviceState == AudioService.PlaybackState.Preparing)
            {
                stopBlink();
                // Buffering is shown only for remote items with no cached copy. Local or cached
                // items keep the status that refreshStatus already set.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote())
                    {
                        boolean dataReceived = false;
                        if (cacheService != null && cacheService.isAvailable(item.url))
                        {
                            dataReceived = true;
                        }
                        if (!dataReceived)
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * A color of -1 means the tint is derived from the toolbar theme as the contrast color of its
     * primary color. If the theme attribute does not resolve, tintColor keeps its previous value.
     * The tint goes onto the play and pause icons through SRC_IN and onto five text views.
     */
    private void applyTint(final int color)
    {
        if (color == -1)
        {
            int themeId = ThemeResolver.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                int primaryColor = ThemeResolver.getPrimaryColor(this, themeId);
                tintColor = ThemeResolver.getContrastColor(primaryColor);
            }
        }
        else
        {
            tintColor = color;
        }
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The music_controls stub in this layout is replaced with the episode controls in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * The numeric ids 11 through 19 are the ones onCreateContextMenu adds through addMenuItem. Any
     * other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean result = false;
        boolean trackAnalytics = false;

        switch (item.getItemId())
        {
            // Streams regardless of the play mode in the preferences.
            case 14:
            {
                playTrack(PlayMode.STREAM);
                trackAnalytics = true;
                result = true;
                break;
            }
            // Download and play: a PendingIntent is built with a new notification id. A bound
            // cache service receives it with the download call; otherwise the cache service is
            // started with a DOWNLOAD action that carries the URI, autoplay true and the same
            // intent.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int notificationId = NotificationIdGenerator.next();
                        PendingIntent playIntent = Podcast21633.createDownloadIntent(this, playlist, trackIndex, audioItem.title, notificationId);
                        if (cacheService != null)
                        {
                            // Start downloading this file and automatically start playing
                            // when download is complete.
                            cacheService.download(getCurrentTrackUrl(), false, true, playIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", getCurrentTrackUrl());
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        trackAnalytics = true;
                    }
                }
                result = true;
                break;
            }
            // Download only: the same two routes as download-and-play, but with autoplay false and
            // no PendingIntent.
            case 12:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentTrackUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }
            // Cancel acts only on a bound cache service and has no intent fallback, so it does
            // nothing while unbound.
            case 13:
            {
                if (cacheService != null)
                {
                    cacheService.cancel(getCurrentTrackUrl());
                }
                result = true;
                break;
            }
            // Delete: a bound cache service deletes the file directly; otherwise the service is
            // started with a DELETE action carrying the URI.
            case 19:
            {
                if (cacheService != null)
                {
                    cacheService.delete(getCurrentTrackUrl());
                }
                else
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Play uses the play mode from the preferences, which may download instead of stream.
            case 15:
            {
                playTrack(playMode);
                trackAnalytics = true;
                result = true;
                break;
            }
            // Pause acts only when the service is on this track; pausePlayback repeats that check.
            case 16:
            {
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                result = true;
                break;
            }
            // Stop is sent as a STOP intent rather than a direct call, and only when the service
            // holds this playlist.
            case 17:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            }
            // Same as the options menu rewind. It zeroes the service position, saves 0 for the
            // playlist's current item, which is the service's track and not necessarily the shown
            // one, and zeroes the bar only when the shown track is the service's.
            case 18:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                result = true;
                break;
            }
            default:
            {
                result = super.onContextItemSelected(item);
                break;
            }

        }
        if (trackAnalytics)
        {
            getActivityTitleForAnalytics();
        }
        return result;
    }

    /**
     * Order of setup: toolbar title, inflate the controls, wire the buttons and context menus,
     * find parentIndex, restore trackIndex, load the ad, set the volume stream, apply the tint.
     * The buttons are looked up only after the stub is inflated, because they live in the inflated
     * layout.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialize the local broadcast manager that
        // we use to communicate with the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21633_activity_title);

        // Inflate the episode controls into the music controls stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is registered for a context menu, so a long press on it opens
        // onCreateContextMenu.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Finds this podcast's position in the parent class list. Each entry is prefixed with the
        // package name before comparing. For example, entry "Podcast21633" matches when the
        // package name is "com.zalvolor.refaatmohmdmp3". The index stays -1 when nothing
        // matches.
        if (parentIndex == -1)
        {
            int[] classArrays = {
                    R.array.activity_000_classes,
            };
            int match = -1;
            String activityName = "com.zalvolor.refaatmohmdmp3.Podcast21633";
            // The loop runs once, with i = 0, over the single class array above.
            for (int i = 0; i <= 0; i++)
            {
                if (match == -1)
                {
                    int id = classArrays[i];
                    String[] classes = getResources().getStringArray(id);
                    String packageName = getPackageName();
                    int j = 0;
                    for (String name : classes)
                    {
                        name = packageName + "." + name;
                        if (activityName.equals(name))
                        {
                            match = j;
                            break;
                        }
                        j++;
                    }
                }
            }
            parentIndex = match;
        }

        // The restored index is shown here only if a playlist is already held. Otherwise onStart
        // loads the playlist and shows trackIndex.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt(TRACK);
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        // On a first launch the playlist is taken from the manager and the intent's index is
        // shown. showTrack ignores an index of -1.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra(TRACK_INDEX, -1);
                playlist = Podcast21633_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        ActivityUtils.loadContentAd(this, adLayout);
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 derives the tint from the theme until onToolbarSwatchReady supplies real colors.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the cache and service state. Without a bound cache service
     * or a playlist, only the header is set. Remote episodes without a cached copy get download
     * and stream entries, and all other episodes get play entries.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        !cacheService.isAvailable(getCurrentTrackUrl()))
                {
                    // The download entries need downloads to be enabled and a downloadable status,
                    // so they are not offered again while a download is queued or done.
                    if (downloadsEnabled)
                    {
                        if (isDownloadable(getCurrentTrackUrl()))
                        {
                            addMenuItem(menu, 11,
                                    R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentTrackUrl()))
                    {
                        addMenuItem(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    boolean canStream = false;
                    String url = getCurrentTrackUrl();
                    if (cacheService != null)
                    {
                        CacheItem.CacheStatus status = cacheService.getStatus(url);
                        if (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED)
                        {
                            canStream = true;
                        }
                    }
                    if (canStream)
                    {
                        addMenuItem(menu, 14,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause is offered only while the service plays this track. Stop is offered
                    // while it plays or pauses it.
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // With no service, isCurrentTrackPlaying returns false, so the condition
                    // short-circuits and Play is added without calling audioService.
                    if (audioService == null)
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                    else
                    {
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind is offered whenever the bar shows progress, even for a track the service
                // is not on. Its handler acts only when the playlist is active.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() > 0)
                    {
                        addMenuItem(menu, 18,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered whenever a cached copy exists, whichever branch ran above.
                if (cacheService.isAvailable(getCurrentTrackUrl()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips ids already present, so calling it twice with the same id adds only one entry.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int stringId)
    {
        MenuItem existing = menu.findItem(id);
        if (existing == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * The items are cached for later visibility toggling. Share is pinned to the action bar with
     * an icon when shareEnabled is true, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        ActivityUtils.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Options menu counterpart of the context menu. It uses resource ids instead of the numeric
     * ids, plus goto, share and preferences.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result = false;
        final int id = item.getItemId();

        switch (id)
        {
            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                result = true;
                break;
            }
            case R.id.stop:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            }
            // Shows the playlist's current index. A toast explains why nothing happens when that
            // index is -1 or there is no playlist.
            case R.id.goto_current_track:
            {
                if (playlist != null)
                {
                    int track = playlist.getCurrentIndex();
                    if (track != -1)
                    {
                        showTrack(track);
                        result = true;
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                        result = true;
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            }
            case R.id.download:
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentTrackUrl(), false);
                }
                else
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", getCurrentTrackUrl());
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancel(getCurrentTrackUrl());
                }
                result = true;
                break;
            }
            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.delete(getCurrentTrackUrl());
                }
                else
                {
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI", getCurrentTrackUrl());
                    startService(intent);
                }
                result = true;
                break;
            }
            // Builds the shared text. For example, a title "Ep 5" with artist "A", album "B" and a
            // parseable date gives "Ep 5 (A, B, <abbreviated date>) <url>". A date that fails to
            // parse is left out while the parentheses stay.
            case R.id.share:
            {
                String podcastTitle = "";
                String text = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null)
                    {
                        String sectionTitle = theItem.title;
                        String artist = theItem.artist;
                        String album = theItem.album;
                        String date = theItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            sectionTitle += " (";
                            if (hasArtist)
                            {
                                sectionTitle += artist;
                                if (hasAlbum)
                                {
                                    sectionTitle += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        sectionTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                sectionTitle += album;
                                if (hasDate)
                                {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                    {
                                        sectionTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                {
                                    sectionTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            sectionTitle += ")";
                        }
                        sectionTitle += " ";
                        sectionTitle += theItem.url;
                        podcastTitle = sectionTitle;
                    }
                    // With a playlist held, the text is replaced even when no item exists at
                    // trackIndex, in which case it becomes the empty podcastTitle.
                    text = podcastTitle;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text, letting
                // the user pick the receiving app.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Recomputes every item from scratch on each prepare. Goto is visible when the service shares
     * this playlist and its current index is set and differs from the shown one.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if (gotoCurrentTrackItem != null)
        {
            boolean show = false;
            if (playlist != null && audioService != null)
            {
                if (playlist.isSame(audioService.getPlaylist()))
                {
                    int track = playlist.getCurrentIndex();
                    if (track != -1)
                    {
                        if (track != trackIndex)
                        {
                            show = true;
                        }
                    }
                }
            }
            gotoCurrentTrackItem.setVisible(show);
        }
        // All three download-related items are hidden when downloads are disabled, the cache
        // service is unbound, or there is no playlist.
        if (!downloadsEnabled || cacheService == null ||
                playlist == null)
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        else
        {
            String url = getCurrentTrackUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Here "streaming" means a remote item without a cached copy; only such items can be
            // downloaded or cancelled.
            boolean isStreaming = (audioItem != null && audioItem.isRemote() &&
                    !cacheService.isAvailable(url));
            if (downloadItem != null)
            {
                downloadItem.setVisible(isStreaming && isDownloadable(url));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isStreaming && isQueuedOrDownloading(url));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(cacheService.isAvailable(getCurrentTrackUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stores trackIndex under TRACK so that onCreate can restore the shown episode.
        outState.putInt(TRACK, trackIndex);
    }

    /**
     * Recovers the playlist and shows the track, reloads the play mode, binds both services,
     * registers the receivers, then refreshes the seek bar. Each step is guarded so that repeated
     * starts do not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // If we have been stopped, we may have lost our current playlist so
        // check to see if PlaylistManager has a current one.
        if (playlist == null)
        {
            playlist = Podcast21633_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra(TRACK_INDEX, -1);
                    if (index != -1)
                    {
                        showTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds at most once per start/stop cycle. onStop resets audioBindRequested so the next
        // start binds again.
        if (!audioServiceConnected && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrent("Podcast21633_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and nulls the fields, so every start registers one fresh set.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalvolor.refaatmohmdmp3.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.broadcast.TRACK_CHANGED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloadReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.PROGRESS");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.CANCELLED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DELETED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.CANCELLED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ERROR");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.LOADED");
            intentFilter
                    .addAction("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // If the audio service is not connected yet, only the seek bar lookup happens here. The
        // connection callback calls updateSeekBar again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast21633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Requests the cache save first, while cacheService is still set, then unbinds both services,
     * unregisters the receivers and drops two cached views. Clearing the request flags lets the
     * next onStart bind again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The service may be null here if the bind never completed.
        AudioCacheService.requestSave(this, cacheService);
        if (audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drop cached view references; they are looked up again when needed.
        statusText = null;
        seekBar = null;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Pauses only when the service is on this track. The cache status is marked PAUSED before the
     * PAUSE action is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isPlaying = false;
            if (playlist.isSame(audioService.getPlaylist()))
            {
                if (audioService.currentIndex == trackIndex)
                {
                    isPlaying = true;
                }
            }
            if (isPlaying)
            {
                if (cacheService != null)
                {
                    cacheService.setStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PAUSE",
                        null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Needs a playlist with an item at trackIndex. The playlist is handed to the service with
     * continuous play enabled, and then the path depends on the item: local files or resources
     * play directly, live items do nothing, and remote items play from the cache, stream, or
     * download according to mode.
     */
    private void playTrack(final PlayMode mode)
    {
        if (playlist != null && playlist.hasItem(trackIndex))
        {
            if (audioService != null)
            {
                // Hand the current playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setContinuousPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isLocalFile() || item.isResource())
                {
                    // The file can be played directly
                    Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", 2);
                    // The start position is the bar's current progress. It is also saved to the
                    // cache so that a later restoreProgress shows the same value.
                    int progress = getSeekProgress();
                    intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.SEEK_TO", progress);
                    if (cacheService != null)
                    {
                        cacheService.setProgress(item.url, progress);
                    }
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                }
                else if (item.isLive())
                {
                }
                else if (item.isRemote())
                {
                    // This is a remote audio file so, depending on the play mode,
                    // either stream it or download it
                    if (cacheService != null)
                    {
                        // A cached copy plays with status PLAYING, unless the service is already
                        // on this URL and streaming it, in which case STREAMING is shown.
                        if (cacheService.isAvailable(item.url))
                        {
                            Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.url, progress);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url))
                            {
                                if (audioService.isStreaming())
                                {
                                    status = CacheItem.CacheStatus.STREAMING;
                                }
                            }
                            showStatus(status);
                            startAudioService(intent);
                        }
                        else if (mode == PlayMode.STREAM)
                        {
                            // Branch for stream mode without a cached copy: status STREAMING,
                            // unless the service is already on this URL and playing a cached file.
                            Intent intent = new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            intent.putExtra("com.zalvolor.refaatmohmdmp3.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.url, progress);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().url))
                            {
                                if (audioService.isPlayingCachedFile())
                                {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            showStatus(status);
                            startAudioService(intent);
                        }
                        else
                        {
                            // Initiate a download of this file to disk.
                            if (isDownloadable(item.url))
                            {
                                // Download mode needs a downloadable status, a non-empty URL and
                                // external storage. A false return from download shows a toast,
                                // and nothing plays until the download finishes.
                                String streamUrl = item.url;
                                if (streamUrl != null && streamUrl.length() > 0)
                                {
                                    if (NetworkUtils.isExternalStorageAvailable())
                                    {
                                        int progress = getSeekProgress();
                                        cacheService.setProgress(item.url, progress);
                                        if (!cacheService.download(streamUrl, true))
                                        {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the service before binding, so it keeps running when onStop unbinds. When a
     * connection already exists, the seek bar is refreshed at once instead.
     */
    private void startAudioService(final Intent intent)
    {
        startService(intent);
        if (!audioServiceConnected)
        {
            /*
			 * Bind to the service so we can directly interact with it
			 */
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Ignores an index that has no item, -1 included, and keeps trackIndex unchanged in that case.
     * Otherwise it fills the text views, then the status, download bar, saved position and
     * duration, and finally the menus and service sync.
     */
    private void showTrack(final int index)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";

                // A parseable date becomes a relative span to now, at minute resolution and
                // abbreviated. A date string that does not parse is shown as it is.
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date thisDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (thisDate != null)
                    {
                        date = DateUtils.getRelativeTimeSpanString(
                                thisDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        date = audioItem.date;
                    }
                }

                // Set Episode Title TextView
                TextView textView;
                textView = findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(title);
                }

                //Set Episode Track Position TextView
                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null && textView != null)
                {
                    // For example, trackIndex 2 in a playlist of 10 formats x_of_y with 3 and 10.
                    String text = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    textView.setText(text);
                    textView.setVisibility(View.VISIBLE);
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                //Set Episode Date TextView
                textView = findViewById(R.id.date_text);
                if (date != null && date.length() > 0 && textView != null)
                {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                //Set Episode Description TextView
                textView = findViewById(R.id.description_text);
                // A null description is replaced with the no_description string. An empty one is
                // shown as empty.
                if (description == null)
                {
                    description = getString(R.string.no_description);
                }
                if (textView != null)
                {
                    textView.setText(description);
                }

                //Set Episode Artist Heading and Line above TextView and Artist TextView
                TextView headingView = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                textView = findViewById(R.id.artist_text);
                String artists ="";
                if (artists.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                {
                        textView.setText(artists);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set URL to file that will be played for this item
                String source = audioItem.url;
                // Status is set first, then the download bar is hidden unless a download is
                // running, then the saved position is restored.
                refreshStatus(source);
                CacheItem.CacheStatus status = getCacheStatus(source);
                if (status != CacheItem.CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }
                restoreProgress(source);
                // The duration is in seconds and the bar maximum in milliseconds, so 125 seconds
                // gives 125000. A duration of 0 or less leaves the previous maximum in place.
                if (audioItem.duration > 0)
                {
                    setTimeTotal(TimeFormatter.formatSeconds(audioItem.duration));
                    SeekBar localSeekBar = getSeekBar();
                    if (localSeekBar != null)
                    {
                        localSeekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // The menus and the service sync run last so that they see the new trackIndex.
                updateGotoItem();
                refreshMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast");
                sb.append(" (");
                sb.append(ActivityNames.getName(this, parentIndex));
                sb.append(")");
            }
        }
    }

    /**
     * Invalidates the menu only when a visibility actually changes, which keeps the frequent
     * download-progress broadcasts cheap.
     */
    private void refreshMenuItems()
    {
        boolean recreateMenu = false;

        if (cacheService != null && playlist != null)
        {
            String url = getCurrentTrackUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // True for a remote item without a cached copy, which is the only case where download
            // and cancel can show.
            boolean isStreaming = (item != null && item.isRemote() &&
                    !cacheService.isAvailable(url));

            if (downloadItem != null)
            {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = (isStreaming && isDownloadable(url));
                if (oldValue != newValue)
                {
                    downloadItem.setVisible(newValue);
                    recreateMenu = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = (isStreaming && isDownloading(url));
                if (oldValue != newValue)
                {
                    cancelDownloadItem.setVisible(newValue);
                    recreateMenu = true;
                }
            }

            if (deleteItem != null)
            {
                boolean oldValue = deleteItem.isVisible();
                boolean newValue = cacheService.isAvailable(getCurrentTrackUrl());
                if (oldValue != newValue)
                {
                    deleteItem.setVisible(newValue);
                    recreateMenu = true;
                }
            }
        }
        else
        {
            // Without a cache service or a playlist, any visible download, cancel or delete item
            // is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                recreateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                recreateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                recreateMenu = true;
            }
        }

        if (recreateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * A defaultColor of -1 leaves both backgrounds unchanged. contentsColor goes to applyTint,
     * where -1 means the tint is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultColor,
                                        final int contentsColor)
    {
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;
            LinearLayout musicLayout =
                    findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout =
                    findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(contentsColor);
    }

    /**
     * Handles cache service broadcasts. Every action except LOADED is ignored unless its URI
     * equals the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String uri;
            String action = intent.getAction();
            // LOADED refreshes the menus only for the shared cache file or this podcast's own
            // file.
            if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast21633_cache.dat"))
                    {
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                        refreshMenuItems();
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Both a finished download and a file already in the cache hide the progress bar
                // and mark the file DOWNLOADED.
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        hideDownloadProgress();
                        refreshMenuItems();
                        showStatus(CacheItem.CacheStatus.DOWNLOADED);
                        // Stores DOWNLOADED together with the service's current position when the
                        // service is on this track, otherwise the status alone.
                        if (cacheService != null && playlist != null)
                        {
                            int position = -1;
                            if (isCurrentTrackPlaying())
                            {
                                position = audioService.getPosition();
                            }
                            // For example, if the service is on this track at 61000 ms, the call
                            // stores progress 61000 together with DOWNLOADED. Otherwise only the
                            // status is stored.
                            if (position != -1)
                            {
                                cacheService.setProgress(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.DELETED".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        // The deleted message stays for 4500 ms, after which the status is rebuilt
                        // from the service state or, failing that, from the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            showStatus(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            showStatus(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null)
                                        {
                                            showStatus(cacheService.getStatus(getCurrentTrackUrl()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        showStatus(cacheService.getStatus(getCurrentTrackUrl()));
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast21633_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.ERROR".equals(action))
            {
                // ERROR and STATUS_CHANGE carry the URL in the FILE extra, whereas the other
                // actions use FROM_URI.
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        String errorMessage = intent.getStringExtra(
                                "com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            showStatus(CacheItem.CacheStatus.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILE");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        String status = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.STATUS");
                        if (status != null)
                        {
                            // The extra must name a CacheStatus constant; valueOf throws
                            // IllegalArgumentException for any other string.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            showStatus(cacheStatus);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts: state changes drive the buttons, blink and status,
     * position updates move the bar, track changes follow the service, and errors set the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.zalvolor.refaatmohmdmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateText = intent
                        .getStringExtra("com.zalvolor.refaatmohmdmp3.extra.STATE");
                int playerType = intent.getIntExtra("com.zalvolor.refaatmohmdmp3.extra.PLAYER_TYPE",
                        0);
                AudioItem item = intent.getParcelableExtra("com.zalvolor.refaatmohmdmp3.extra.CURRENT_ITEM");
                // Acts only on broadcasts from player type 2 that carry an item while a playlist
                // is held. Every other case resets the view to idle.
                if (playerType == 2 &&
                        playlist != null && item != null)
                {
                    // The broadcast must concern the shown track: the playlist's current index
                    // must equal trackIndex and the broadcast item must be the same as the
                    // playlist's current item.
                    if (playlist.getCurrentIndex() == trackIndex)
                    {
                        if (item.isSame(playlist.getCurrentItem()))
                        {
                            // The STATE extra must name a PlaybackState constant, otherwise
                            // valueOf throws.
                            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                            boolean play = false;
                            if (state == AudioService.PlaybackState.Playing)
                            {
                                play = true;
                            }
                            updatePlayPauseButtons(play);
                            if (state == AudioService.PlaybackState.Playing)
                            {
                                updateSeekBar();
                                stopBlink();
                                showStatus(resolveStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.PLAYING));
                            }
                            else if (state == AudioService.PlaybackState.Paused)
                            {
                                startBlink();
                                showStatus(CacheItem.CacheStatus.PAUSED);
                            }
                            else if (state == AudioService.PlaybackState.Stopped)
                            {
                                resetProgress();
                                stopBlink();
                                showStatus(resolveStatus(getCurrentTrackUrl(), CacheItem.CacheStatus.STOPPED));
                            }
                            else if (state == AudioService.PlaybackState.Preparing)
                            {
                                stopBlink();
                                if (playlist != null)
                                {
                                    item = playlist.getItem(trackIndex);
                                    if (item != null)
                                    {
                                        if (item.isRemote())
                                        {
                                            boolean dataReceived = false;
                                            if (cacheService != null &&
                                                    cacheService.isAvailable(item.url))
                                            {
                                                dataReceived = true;
                                            }
                                            if (!dataReceived)
                                            {
                                                setStatusMessage(getString(
                                                        R.string.buffering));
                                            }
                                        }
                                    }
                                }
                            }
                            // The goto item is re-evaluated whenever this track starts playing.
                            if (state == AudioService.PlaybackState.Playing)
                            {
                                updateGotoItem();
                            }
                        }
                        else
                        {
                            /* Not current item */
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlink();
                        }
                    }
                    else
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                }
                else
                {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // Updates the bar and the saved progress only for the shown track's URL, so
                // positions of other tracks never overwrite its progress.
                String file = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FILE");
                // If the progress is not for the current file, ignore it.
                if (isCurrentFile(file))
                {
                    int millis = intent.getIntExtra(
                            "com.zalvolor.refaatmohmdmp3.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(millis);
                        setCurrentTime(TimeFormatter.formatMillis(millis));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setProgress(file, millis);
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track when it plays this playlist; a missing
                // index arrives as -1 and is ignored by showTrack.
                int index = intent.getIntExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this playlist. A missing
                // index arrives as -1, which showTrack ignores.
                if (index != trackIndex && audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()))
                {
                    showTrack(index);
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while the service is bound.
                if (audioService != null)
                {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles file download broadcasts for the shown track's URL: progress text and bar,
     * cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String uri;
            String action = intent.getAction();
            if ("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        long progressBytes = intent.getLongExtra(
                                "com.zalvolor.refaatmohmdmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.zalvolor.refaatmohmdmp3.extra.TOTAL_BYTES", 0);
                        // With a known total, both the text and the bar are updated, and the bar
                        // hides once progress reaches the total. With a total of 0, only the byte
                        // count is shown and the bar is left as it was.
                        if (totalBytes > 0)
                        {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same conversion before setMax and
                            // setProgress, so the bar keeps their ratio.
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int total = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgress == null)
                            {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ?
                                        View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.zalvolor.refaatmohmdmp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("com.zalvolor.refaatmohmdmp3.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String url = getCurrentTrackUrl();
                    if (uri.equals(url))
                    {
                        String errorMessage = intent.getStringExtra(
                                "com.zalvolor.refaatmohmdmp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            showStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays using the play mode from the preferences, the same as context item 15.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this track, through pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View view)
        {
            pausePlayback();
        }
    }
}
