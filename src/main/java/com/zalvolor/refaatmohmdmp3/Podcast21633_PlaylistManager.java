/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in two
 * places: the status field, which the broadcasts read, and a private preferences file, which the
 * static getStatus, isLoading, isExpanding and isBusy read from any context. A successful load or
 * expansion becomes the process-wide current playlist, which a later expand or save request works
 * on. Expansion therefore needs an earlier successful load or a setCurrentPlaylist call. Cancel
 * requests skip the queue: onStartCommand sets a flag and cancels the file or expander in
 * progress, and onHandleIntent checks those after the work returns.
 */
package com.zalvolor.refaatmohmdmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves or expands a playlist.
 */
public class Podcast21633_PlaylistManager extends IntentService {

    /**
     * Prefix of every action string; EXTRAS_PREFIX differs from it, so extra keys do not start
     * with this prefix, and getActionPrefix hands it to code outside the class.
     */
    static private final String ACTIONS_PREFIX =
            "com.zalvolor.refaatmohmdmp3.Podcast21633.PlaylistManager.";
    static private final String EXTRAS_PREFIX =
            "com.zalvolor.refaatmohmdmp3.PlaylistManager.";
    static public String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /* There are three kinds of activity that PlaylistManager performs:
     * i) It can load a saved playlist from a file, so it provides an action for this.
     * ii) It can expand the current playlist from string array resources.
     *     In this case it can optionally save the expanded playlist.
     * iii) It can save the loaded or expanded playlist.
     */

    static private final String ACTION_LOAD =
            ACTIONS_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND =
            ACTIONS_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE =
            ACTIONS_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL =
            ACTIONS_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; only NOT_LOADED and ERROR carry
     * EXTRA_STATUS, and ERROR also reports cancellations.
     */
    static private final String ACTION_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    static private final String ACTION_NOT_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String ACTION_EXPANDED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static private final String ACTION_SAVED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    static private final String ACTION_ERROR =
            ACTIONS_PREFIX + "broadcast.ERROR";
    /* Extras */
    static private final String EXTRA_FILES_RES_ID =
            EXTRAS_PREFIX + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID =
            EXTRAS_PREFIX + "extra.TITLES_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_FILENAME =
            EXTRAS_PREFIX + "extra.FILENAME";
    static private final String EXTRA_PLAYLIST_ID =
            EXTRAS_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check in loadPlaylist, and an
     * intent without this extra gets one day.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS =
            EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured when the filename is not the empty string; a missing filename passes that
     * test, so with the flag set savePlaylist then reports ERROR_SAVING.
     */
    static private final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS =
            EXTRAS_PREFIX + "extra.STATUS";

    /**
     * Private preferences file holding the latest status under PREF_STATUS, so components other
     * than this service can read it through getStatus.
     */
    static private final String PREFS_NAME =
            "com.zalvolor.refaatmohmdmp3.Podcast21633.PlaylistManager";
    static private final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Expander and file of the request in progress, replaced by each expand, load or save; the
     * main thread cancels them through onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Last status given to setStatus; broadcastLoadFailure and broadcastError copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance and is shared with the static getCurrentPlaylist;
     * only setCurrentPlaylist assigns it, and the load and expand success broadcasts call that.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;


    public Podcast21633_PlaylistManager() {
        super("Podcast21633_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string must be a PlaylistStatus
     * constant name, as setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        settings.
                                getString(PREF_STATUS,
                                        PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING,
     * so during EXPANDING all three checks return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        /* Initialize a LocalBroadcastManager to broadcast intents
           from this service. */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, stop a playlist file that is still being processed,
        // and cancel an expansion that is still running.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING ||
                playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {

            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A max age of 0 disables the staleness check, so a saved playlist of any age is accepted; an
     * intent built elsewhere without that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Podcast21633_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Runs on the main thread for each start request before it is queued, so a cancel takes effect
     * while onHandleIntent is still busy with an earlier request rather than waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so readers see LOADING for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            long maxPlaylistAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
            if (filename == null ||
                    "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
            // Cancellation is checked only after loadPlaylist returns and wins over its result,
            // even when a playlist was built and AudioService was already given it.
            if (cancelled ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (playlist != null) {
                    broadcastLoadSuccess(filename, playlist);
                } else {
                    // The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the file ended in the FAILED state.
                    broadcastLoadFailure(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // The playlist that was loaded last is the one that gets expanded.
            Playlist expandablePlaylist =
                    getCurrentPlaylist();
            // Without a loaded or expanded playlist there is nothing to expand; the error
            // broadcast then carries neither filename nor playlist id.
            if (expandablePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = expandablePlaylist.id;
            // Each id falls back to 0, which names no resource, so all four must be supplied as
            // string-array ids for getStringArray below to succeed.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename with the flag set gives true; the empty filename gives false
            // whatever the flag; a missing filename with the flag set gives true and then fails in
            // savePlaylist.
            boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

            // A cancel that arrived before this point skips the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Seeded with the current playlist's id and title and then given its link,
                    // description, author and image URL, so the expander starts from the loaded
                    // playlist's identity and metadata.
                    playlistExpander =
                            new Playlist.PlaylistExpander(
                                    expandablePlaylist.id,
                                    expandablePlaylist.title);
                    if (playlistExpander == null) {
                        expandedPlaylist = null;
                    } else {
                        String[] files =
                                resources.getStringArray(filesResId);
                        String[] titles =
                                resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        playlistExpander.link =
                                expandablePlaylist.link;
                        playlistExpander.description =
                                expandablePlaylist.description;
                        playlistExpander.author =
                                expandablePlaylist.author;
                        playlistExpander.imageUrl =
                                expandablePlaylist.imageUrl;
                        expandedPlaylist =
                                playlistExpander.withArrays(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build returns, so an expansion cancelled midway reports
            // CANCELLED_EXPANDING instead of EXPANDED or ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the broadcast that follows makes it
                // current.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpandSuccess(expandedPlaylist);
                // Saving follows the expanded broadcast, so receivers get EXPANDED before SAVED or
                // the save error, and status moves on from EXPANDED to SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the current playlist as it stands; a null current playlist or a missing
            // filename ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Updates the field and the preferences file together; commit writes synchronously, so a
     * getStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough. Each null result sets a status explaining it, except a cancelled or FAILED file,
     * which keeps the caller's LOADING. It notifies AudioService but leaves setting the current
     * playlist to broadcastLoadSuccess.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so time spent reading the file does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() ||
                        playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    return null;
                }
                // Check the timestamp on the playlist when it was
                // saved versus the allowed age to ensure we use a fresh playlist.
                long playlistAgeMillisecs = now - playlistFile.savedTimeMillis;
                // Example: a max age of one day (86,400,000 ms) and a file saved 25 hours earlier
                // gives an age of 90,000,000 ms, so STALE; a save time later than now gives a
                // negative age and is also stale.
                if (maxPlaylistAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Rejects a null playlist or a missing or empty filename before touching playlistFile;
     * otherwise playlistFile becomes a file built from the playlist, which onDestroy leaves
     * unflagged while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistFile =
                new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaveSuccess(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaveSuccess(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current playlist is set before the broadcast is sent, so receivers that call
     * getCurrentPlaylist get this playlist.
     */
    private void broadcastLoadSuccess(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast21633_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same order as broadcastLoadSuccess; the expanded playlist replaces the one it was built from
     * as current.
     */
    private void broadcastExpandSuccess(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Podcast21633_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name lets receivers tell STALE, NOT_FOUND and load errors apart.
     */
    private void broadcastLoadFailure(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers have to handle either
     * extra being absent; the status name is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
