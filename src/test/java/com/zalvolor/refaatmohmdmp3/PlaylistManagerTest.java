/*
 * Drives Podcast21633_PlaylistManager through real service starts and checks what it broadcasts,
 * stores and reports. setUp makes a new ServiceHost, registers one local receiver for all five
 * manager broadcasts and clears the static current playlist, so each test begins with no playlist
 * and an empty broadcast log. Tests start intents through run, which drains them with
 * ServiceHost.idle, and then read the log through received. received also empties the log, so each
 * assertion sees only the broadcasts since the previous call.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    // The manager's private action, broadcast and extra strings.
    private static final String ACTIONS = "com.zalvolor.refaatmohmdmp3.Podcast21633.PlaylistManager.";
    /**
     * The extras use a different prefix from ACTIONS; every key has to match the manager's string
     * exactly, since actions and extra keys are compared as plain strings.
     */
    private static final String EXTRAS = "com.zalvolor.refaatmohmdmp3.PlaylistManager.extra.";
    private static final String LOADED = ACTIONS + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = ACTIONS + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = ACTIONS + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = ACTIONS + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTIONS + "broadcast.ERROR";
    /**
     * FILENAME is both a request extra and a broadcast extra; STATUS only comes back on broadcasts
     * and is folded into the strings from received.
     */
    private static final String FILENAME = EXTRAS + "FILENAME";
    private static final String STATUS = EXTRAS + "STATUS";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, because LocalBroadcastManager posts its deliveries there, so it
     * only grows while host.idle drains that looper.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;

    @Before
    public void setUp() {
        // The host replaces the LocalBroadcastManager instance, so it has to be made before the
        // receiver registers; registering first would attach the receiver to the discarded
        // instance.
        host = new ServiceHost(app);
        // A filter matches only if it lists every category the intent carries, so leaving out the
        // default category would drop all the manager's broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT); // the manager adds it to every broadcast
        for (String action : new String[]{LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives test instances; clearing it keeps one test's
        // playlist from leaking into the next.
        Podcast21633_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        // The explicit component routes the start to the manager, and the action suffix picks the
        // operation, e.g. "LOAD" or "EXPAND".
        return new Intent(ACTIONS + "action." + action, null, app, Podcast21633_PlaylistManager.class);
    }

    /**
     * Under Robolectric, startService only records the intent, so nothing runs until host.idle
     * hands the intents over in start order and runs the worker.
     */
    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.idle();
    }

    /** The actions of the broadcasts so far, each followed by its STATUS extra when it has one. */
    private List<String> received() {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, a stale load is logged as the NOT_LOADED action, a space, and "STALE".
            result.add(intent.getAction() + (intent.hasExtra(STATUS) ? " " + intent.getStringExtra(STATUS) : ""));
        }
        broadcasts.clear();
        return result;
    }

    private void write(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The first eight entries are the header fields and each item adds one nested list, so list
     * equality compares the whole playlist value by value.
     */
    private static List<Object> fields(Playlist p) {
        List<Object> result = new ArrayList<>(Arrays.asList(p.id, p.title, p.link, p.description,
                p.author, p.imageUrl, p.ownerClassName, p.ownerName));
        for (int i = 0; i < p.size(); i++) {
            result.add(fields(p.getItem(i)));
        }
        return result;
    }

    private static List<Object> fields(AudioItem a) {
        return Arrays.asList(a.url, a.title, a.description, a.artist, a.album, a.date, a.duration, a.trackType);
    }

    @Test
    public void expandSaveAndLoadKeepEveryField() {
        Playlist header = new Playlist("podcast", "The Podcast");
        header.link = "https://podcast.example.com/";
        header.description = "About things";
        header.author = "Refaat";
        header.imageUrl = "https://podcast.example.com/cover.png";
        Podcast21633_PlaylistManager.setCurrentPlaylist(header);
        // The four resource arrays give one item per entry, and the save flag makes the manager
        // write the file named by FILENAME once it has expanded.
        Intent expand = intent("EXPAND").putExtra(EXTRAS + "FILES_RES_ID", R.array.Podcast21633_files)
                .putExtra(EXTRAS + "TITLES_RES_ID", R.array.Podcast21633_titles)
                .putExtra(EXTRAS + "DESCRIPTIONS_RES_ID", R.array.Podcast21633_descriptions)
                .putExtra(EXTRAS + "TRACK_TYPES_RES_ID", R.array.Podcast21633_track_types)
                .putExtra(FILENAME, "expanded").putExtra(EXTRAS + "SAVE_AFTER_EXPANDING", true);
        run(expand);
        assertEquals(List.of(EXPANDED, SAVED), received());
        assertTrue(app.getFileStreamPath("expanded").exists());
        Playlist expanded = Podcast21633_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The expanded playlist keeps every header field, including the owner fields that are
        // still null here.
        assertEquals(fields(header), fields(expanded).subList(0, 8));

        // Expanded again while the audio service plays it, the playlist shows the live track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        run(new Intent("com.zalvolor.refaatmohmdmp3.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.zalvolor.refaatmohmdmp3.extra.TRACK_INDEX", 1));
        // Resetting to the header makes EXPAND build a new playlist, which then takes its current
        // index and state from the playing AudioService.
        Podcast21633_PlaylistManager.setCurrentPlaylist(header);
        run(expand);
        // Called only to empty the log.
        received();
        expanded = Podcast21633_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, expanded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, expanded.state);
        AudioItem second = expanded.getItem(1);
        // Fields that the arrays don't supply come out as empty strings, a duration of 0 and the
        // track type read from the array.
        assertEquals(List.of("https://podcast.example.com/episodes/episode2.mp3", "Episode 2",
                "The second episode.", "", "", "", 0, "audio"), fields(second));
        // An index past the end gives null rather than throwing.
        assertNull(expanded.getItem(3));

        // Every field gets a value that differs from the expansion defaults, and description
        // becomes null, so the round trip also has to keep a null.
        expanded.ownerClassName = Podcast21633_Episode.class.getName();
        expanded.ownerName = "Podcast21633";
        second.artist = "Refaat";
        second.album = "Season 1";
        second.date = "Mon, 01 Jan 2024 10:00:00 +0000";
        second.duration = 1800;
        second.description = null;
        // Both start before one idle, so the load runs after the save and reads the file the save
        // just wrote.
        run(intent("SAVE").putExtra(FILENAME, "podcast"), intent("LOAD").putExtra(FILENAME, "podcast"));
        assertEquals(List.of(SAVED, LOADED), received());
        Playlist loaded = Podcast21633_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals(fields(expanded), fields(loaded));
        assertTrue(loaded.isSame(expanded));
        // Loading a file saved moments ago gives FRESH; the stale test below gets STALE from a
        // file saved at time 1.
        assertEquals(PlaylistStatus.FRESH, Podcast21633_PlaylistManager.getStatus(app));

        // The audio service broadcasts its current item as a parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(second, 0);
        parcel.setDataPosition(0);
        AudioItem parcelled = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals(fields(second), fields(parcelled));
        assertTrue(second.isSame(parcelled));
    }

    @Test
    public void loadFailuresAndCancel() throws Exception {
        // A savedTimeMillis of 1 is far in the past, so the load reports STALE; "broken" isn't
        // JSON at all.
        write("stale", "{\"savedTimeMillis\":1,\"items\":[]}");
        write("broken", "not a playlist");
        // Four loads that fail in order: a stale file, a missing file, no FILENAME extra, and an
        // unreadable file, each giving its own status.
        run(intent("LOAD").putExtra(FILENAME, "stale"), intent("LOAD").putExtra(FILENAME, "missing"),
                intent("LOAD"), intent("LOAD").putExtra(FILENAME, "broken"));
        assertEquals(List.of(NOT_LOADED + " STALE", NOT_LOADED + " NOT_FOUND", ERROR + " ERROR_LOADING",
                NOT_LOADED + " LOADING"), received());

        // Stamped with the current time, so the file would load as fresh if the cancel didn't stop
        // it.
        write("fresh", "{\"savedTimeMillis\":" + System.currentTimeMillis() + ",\"items\":[]}");
        // Both reach one instance before its worker runs the load, so the load sees the cancel
        // however fast the file is read.
        app.startService(intent("CANCEL"));
        app.startService(intent("LOAD").putExtra(FILENAME, "fresh"));
        host.startPending();
        host.idle();
        // The cancelled load sends only an error, and the current playlist stays null.
        assertEquals(List.of(ERROR + " CANCELLED_LOADING"), received());
        assertNull(Podcast21633_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * The status is read from the "STATUS" key of the manager's shared preferences; with the key
     * absent getStatus gives UNKNOWN, and commit writes at once so the next query sees each value.
     */
    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Podcast21633_PlaylistManager.getStatus(app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            app.getSharedPreferences("com.zalvolor.refaatmohmdmp3.Podcast21633.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Podcast21633_PlaylistManager.getStatus(app));
            // isLoading holds for LOADING and EXPANDING, isExpanding only for EXPANDING, and
            // isBusy for EXPANDING and SAVING.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding || status == PlaylistStatus.LOADING, Podcast21633_PlaylistManager.isLoading(app));
            assertEquals(expanding, Podcast21633_PlaylistManager.isExpanding(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, Podcast21633_PlaylistManager.isBusy(app));
        }
    }

    /**
     * A "live" track type makes an item live and not remote even with an http URL; for "audio"
     * items, a bare path or file URL counts as a local file and an android.resource URL counts as
     * a resource.
     */
    @Test
    public void itemKindFollowsUrlAndTrackType() {
        AudioItem item = new AudioItem();
        item.url = "https://podcast.example.com/live";
        item.trackType = "live";
        assertTrue(item.isLive() && !item.isRemote());
        item.trackType = "audio";
        assertTrue(item.isRemote() && !item.isLive() && !item.isLocalFile() && !item.isResource());
        item.url = "/sdcard/episode1.mp3";
        assertTrue(item.isLocalFile() && !item.isRemote());
        item.url = "file:///sdcard/episode1.mp3";
        assertTrue(item.isLocalFile());
        item.url = "android.resource://com.zalvolor.refaatmohmdmp3/raw/episode1";
        assertTrue(item.isResource() && !item.isLocalFile());
    }
}
