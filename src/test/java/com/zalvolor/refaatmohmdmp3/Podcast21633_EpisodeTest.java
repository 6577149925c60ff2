/*
 * Exercises Podcast21633_Episode against a three-episode playlist served by LocalHttpServer, with
 * AudioService and AudioCacheService created and driven by ServiceHost. The helpers open a screen
 * for a track index and let the services settle, read text and visibility, and collect the item
 * ids that the play button's context menu offers. The tests compare those ids as the screen moves
 * between states: idle, streaming, paused, stopped, downloading in DOWNLOAD mode and cached. Seek
 * bar drags are simulated by calling the listener with fromUser true, as a real drag would.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Podcast21633_EpisodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each episode is 65536 zero bytes at "/0.mp3", "/1.mp3" and "/2.mp3".
            files[i] = server.serve("/" + i + ".mp3", new byte[65536], "audio/mpeg");
        }
        Playlist playlist = new Playlist.PlaylistExpander("Podcast21633", "Podcast")
                .withArrays(files, new String[]{"One", "Two", "Three"}, new String[]{"First", "Second", "Third"},
                        new String[]{"audio", "audio", "audio"}).build();
        for (int i = 0; i < 3; i++) {
            // A duration of 90 shows as "1:30" in time_total, so durations are seconds shown as
            // m:ss.
            playlist.getItem(i).duration = 90;
        }
        playlist.getItem(0).date = "Tue, 10 Jun 2003 04:00:00 GMT";
        Podcast21633_PlaylistManager.setCurrentPlaylist(playlist);
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        // Closed after each test so the next setUp starts a new server.
        server.close();
    }

    private ActivityController<Podcast21633_Episode> open(int track) {
        ActivityController<Podcast21633_Episode> controller = Robolectric.buildActivity(Podcast21633_Episode.class,
                new Intent(app, Podcast21633_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        host.idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The menu is built for the play view, as a long press would build it, and only its item ids
     * are kept for set comparison.
     */
    private static Set<Integer> contextMenu(Activity activity) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
        Set<Integer> ids = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    @Test
    public void showsEpisodeAndStreamsPausesAndStops() {
        Podcast21633_Episode screen = open(0).get();
        assertEquals("One", text(screen, R.id.title_text));
        // Track numbers are shown 1-based, so index 0 appears as "1 of 3".
        assertEquals("1 of 3", text(screen, R.id.track_text));
        assertEquals("First", text(screen, R.id.description_text));
        assertTrue(text(screen, R.id.date_text).contains("2003"));
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(Set.of(14), contextMenu(screen));

        // Without a DEFAULT_PLAY_MODE preference, play streams straight from the server.
        screen.findViewById(R.id.play).performClick();
        host.idle();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        Set<Integer> menu = contextMenu(screen);
        assertTrue(menu.containsAll(Set.of(16, 17)) && !menu.contains(14) && !menu.contains(15));

        screen.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(audio.isPaused());
        TextView time = screen.findViewById(R.id.time_current);
        // While paused, the current time view blinks; its visibility differs between two points
        // 500 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        // Stop brings back the play button and returns the time and seek bar to zero.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.time_current));
        assertEquals("0:00", time.getText().toString());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysFromCache() throws Exception {
        // In DOWNLOAD mode, play fetches the whole file into the cache before any playback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serving a 5 MiB body (5 << 20 bytes) in place of the 64 KiB one leaves the download long
        // enough to be caught part way.
        String url = server.serve("/0.mp3", new byte[5 << 20], "audio/mpeg");
        server.hold("/0.mp3");
        Podcast21633_Episode screen = open(0).get();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        seekBar.setProgress(60000);
        // setProgress alone reports fromUser false, so the listener is called directly to mimic
        // dragging to 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        screen.findViewById(R.id.play).performClick();
        // startPending rather than idle, so the test keeps control of the main looper while the
        // download is held.
        host.startPending();
        ProgressBar bar = screen.findViewById(R.id.download_progress);
        // Polls for up to about 10 s (1000 × 10 ms), idling the main looper each time so progress
        // updates posted to it reach the bar.
        for (int i = 0; i < 1000 && bar.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        assertTrue(text(screen, R.id.status_text).matches("Downloading .+ of .+"));
        assertFalse(host.service(AudioService.class).isPlaying());

        server.release("/0.mp3");
        host.idle();
        // The position dragged before the download is stored as the cached file's progress.
        assertEquals(60000, host.service(AudioCacheService.class).getProgress(url));
        assertEquals(Set.of(15, 18, 19), contextMenu(screen));
        screen.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPlayingCachedFile());

        // Another episode downloaded while this one plays keeps its own position.
        screen = open(2).get();
        seekBar = screen.findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(host.service(AudioCacheService.class).isAvailable(server.url("/2.mp3")));
        assertEquals(30000, host.service(AudioCacheService.class).getProgress(server.url("/2.mp3")));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackRewindsAndGoesUp() {
        ActivityController<Podcast21633_Episode> controller = open(1);
        Podcast21633_Episode screen = controller.get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before anything plays, there is no current track to go to, only a toast.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.play).performClick();
        host.idle();
        // Five seconds of main-looper time let the seek bar follow the playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        shadowOf(screen).clickMenuItem(R.id.rewind);
        // Rewind resets the seek bar and the time text at once, before the service has run the
        // seek.
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        host.idle();
        assertTrue(host.service(AudioService.class).getPosition() < 1000);

        // The new intent reuses the same screen for track 0, and goto_current_track brings it back
        // to the playing track 1, shown as "2 of 3".
        controller.newIntent(new Intent(app, Podcast21633_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("1 of 3", text(screen, R.id.track_text));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("2 of 3", text(screen, R.id.track_text));

        assertEquals("Podcast", screen.getSupportActionBar().getTitle());
        assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        // Up starts the list screen with CLEAR_TOP and finishes this one.
        assertEquals(Podcast21633.class.getName(), up.getComponent().getClassName());
        assertNotEquals(0, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void draggedPositionComesBackWhenReopened() {
        ActivityController<Podcast21633_Episode> controller = open(2);
        SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // Destroying the screen and idling lets the dragged position be stored before the screen
        // is reopened.
        controller.pause().stop().destroy();
        host.idle();

        Podcast21633_Episode screen = open(2).get();
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // 30000 ms shows as "0:30".
        assertEquals("0:30", text(screen, R.id.time_current));
        assertTrue(contextMenu(screen).contains(18));
    }
}
