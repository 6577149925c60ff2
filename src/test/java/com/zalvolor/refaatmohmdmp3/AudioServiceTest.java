/*
 * Plays a two-track Playlist through AudioService under Robolectric, with ShadowMediaPlayer in
 * place of real playback and AudioCacheService tracking each URL's cache status. setUp registers
 * media info for both URLs, records every player created, and collects the service's local
 * broadcasts in received; take pulls one action's values out of that list, so each check sees only
 * new broadcasts. Time moves only when the main looper is idled, so idleFor sets how much playback
 * passes between checks. assertState checks in one step that the service state, the playlist's
 * state and index, and the current URL's cache status all agree.
 */
package com.zalvolor.refaatmohmdmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvolor.refaatmohmdmp3.AudioService.PlaybackState;
import com.zalvolor.refaatmohmdmp3.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.zalvolor.refaatmohmdmp3.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private LocalHttpServer server;
    private ServiceHost host;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;
    private String[] urls;

    @Before
    public void setUp() throws IOException {
        server = new LocalHttpServer();
        // The bytes are served so that a download has something to fetch; the shadow player plays
        // whatever media info is registered for the URL.
        urls = new String[]{server.serve("/1.mp3", new byte[2048], "audio/mpeg"),
                server.serve("/2.mp3", new byte[2048], "audio/mpeg")};
        media(60000, urls);
        // Every player the service creates is added here, so tests can count players and check
        // their data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new ServiceHost(context);
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        playlist = new Playlist.PlaylistExpander("p1", "Podcast").withArrays(urls,
                new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"", ""}).build();
        service.setPlaylist(playlist);
        host.idle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void media(int duration, String... sources) {
        for (String source : sources) {
            // Each MediaInfo gives the duration in ms and a 300 ms preparation delay, which is why
            // the tests idle 300 ms after PLAY before they expect Playing.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(duration, 300));
        }
    }

    private void start(String action, int index, int seekTo) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // The same PLAYER_TYPE value goes with every command and is checked again on the
        // STATE_CHANGED broadcasts.
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        intent.putExtra(P + "extra.SEEK_TO", seekTo);
        context.startService(intent);
        // This runs the start command; the player's preparation delay still has to pass through
        // idleFor.
        host.idle();
    }

    private static void idleFor(int millis) {
        // Advances the main looper's clock and runs every task due in that span, including the
        // shadow player's playback and the service's timers.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The received broadcasts of one action, as the given extra's values, then cleared. */
    private List<Object> take(String action, String extra) {
        List<Object> values = new ArrayList<>();
        // Iterates over a copy, because matching intents are removed from received inside the
        // loop.
        for (Intent intent : new ArrayList<>(received)) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                // A broadcast without extras adds null, so the number of values still equals the
                // number of broadcasts.
                values.add(intent.getExtras() != null ? intent.getExtras().get(P + "extra." + extra) : null);
                received.remove(intent);
            }
        }
        return values;
    }

    private void assertState(PlaybackState state, CacheStatus status, int index) {
        assertEquals(state, service.getState());
        assertEquals(state, playlist.state);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(status, cache.getStatus(urls[index]));
    }

    @Test
    public void playStreamsPausesResumesSeeksAndStops() {
        start("PLAY", 0, 1000);
        // Preparation takes 300 ms of looper time, so right after PLAY the player is not yet
        // prepared.
        assertFalse(service.isPrepared());
        idleFor(300);
        List<Object> items = new ArrayList<>();
        for (Intent intent : received) {
            if (!intent.getAction().endsWith("STATE_CHANGED")) continue;
            assertEquals(2, intent.getIntExtra(P + "extra.PLAYER_TYPE", 0));
            items.add(((AudioItem) intent.getParcelableExtra(P + "extra.CURRENT_ITEM")).url);
        }
        // Both state broadcasts, Preparing and Playing, carry the first track's item.
        assertEquals(List.of(urls[0], urls[0]), items);
        assertEquals(List.of("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
        assertTrue(service.isStreaming() && !service.isPlayingCachedFile());
        assertState(PlaybackState.Playing, CacheStatus.STREAMING, 0);
        assertEquals(60000, service.getDuration());

        // Two more seconds of playback from the 1000 ms seek give position 3000, and three
        // POSITION_CHANGED broadcasts arrive in that span.
        idleFor(2000);
        assertEquals(List.of(urls[0], urls[0], urls[0]), take("POSITION_CHANGED", "FILE"));
        assertEquals(3000, service.getPosition());
        service.seekTo(30000);
        // idleFor(0) runs the tasks already due, which completes the seek.
        idleFor(0);
        assertEquals(30000, service.getPosition());

        start("PAUSE", 0, 0);
        idleFor(3000);
        assertEquals(List.of("Paused"), take("STATE_CHANGED", "STATE"));
        // While paused there are no position broadcasts, and after 3 s the position is still
        // 30000.
        assertEquals(List.of(), take("POSITION_CHANGED", "FILE"));
        assertState(PlaybackState.Paused, CacheStatus.PAUSED, 0);
        assertEquals(30000, service.getPosition());

        start("PLAY", 0, 0);
        assertEquals(List.of("Playing"), take("STATE_CHANGED", "STATE"));
        // Resuming reports the position it continues from, and since players still has 1 entry, it
        // reuses the existing player.
        assertEquals(List.of(30000), take("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(1, players.size());

        start("STOP", 0, 0);
        assertEquals(List.of("Stopped"), take("STATE_CHANGED", "STATE"));
        assertState(PlaybackState.Stopped, CacheStatus.STOPPED, 0);
        assertFalse(service.isPrepared() || service.isStreaming());
    }

    @Test
    public void continuousPlayMovesToTheNextTrackAndStopsAfterTheLast() {
        // Registering the URLs again with 2000 ms makes each track end quickly.
        media(2000, urls);
        service.setContinuousPlay(true);
        start("PLAY", 0, 0);
        // 2400 ms covers the 300 ms preparation and the 2000 ms track, so the first track has
        // ended and play has moved to index 1.
        idleFor(2400);
        assertEquals(List.of(1), take("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(CacheStatus.STOPPED, cache.getStatus(urls[0]));
        // Another 300 ms prepares the second track.
        idleFor(300);
        assertEquals(urls[1], service.getCurrentItem().url);
        assertState(PlaybackState.Playing, CacheStatus.STREAMING, 1);
        // The second track ends; as it is the last one, no TRACK_CHANGED follows and playback
        // stops.
        idleFor(2100);
        assertEquals(List.of(), take("TRACK_CHANGED", "TRACK_INDEX"));
        assertEquals(List.of("Preparing", "Playing", "Stopped", "Preparing", "Playing", "Stopped"),
                take("STATE_CHANGED", "STATE"));
        assertState(PlaybackState.Stopped, CacheStatus.STOPPED, 1);
    }

    @Test
    public void failingSourcesGiveError() {
        // Setting the second URL as data source throws, so playing it fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException("gone"));
        start("PLAY", 1, 0);
        assertEquals(1, take("ERROR", "FILE").size());
        // After the failure the state is Stopped, and the index stays on the failed track.
        assertState(PlaybackState.Stopped, CacheStatus.STOPPED, 1);

        // No preparation delay, and an error scheduled 1000 ms into playback, so the track starts
        // and then fails.
        MediaInfo info = new MediaInfo(60000, 0);
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[0]), info);
        start("PLAY", 0, 0);
        idleFor(1500);
        assertEquals(1, take("ERROR", "FILE").size());
        // The first Stopped comes from the earlier failure, because only the ERROR broadcasts were
        // taken then.
        assertEquals(List.of("Stopped", "Preparing", "Playing", "Stopped"), take("STATE_CHANGED", "STATE"));
        assertFalse(service.isPrepared());
    }

    @Test
    public void downloadedItemPlaysFromItsFile() {
        // The loop gives the download up to 500 rounds of host idling plus 10 ms of looper time to
        // finish.
        assertTrue(cache.download(urls[0], false));
        for (int i = 0; i < 500 && !cache.isAvailable(urls[0]); i++) {
            host.idle();
            idleFor(10);
        }
        String path = cache.getFilePath(urls[0]);
        // The file path is a different data source from the URL, so the shadow player needs media
        // info for it too.
        media(60000, path);
        start("PLAY", 0, 0);
        idleFor(300);
        assertTrue(service.isPlayingCachedFile() && !service.isStreaming());
        // The player's data source must be the cached file's path.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertState(PlaybackState.Playing, CacheStatus.PLAYING, 0);
    }
}
