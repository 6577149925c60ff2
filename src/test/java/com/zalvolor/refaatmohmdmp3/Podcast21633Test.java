/*
 * Runs the Podcast21633 list screen and the Podcast21633_Episode screen end to end, with
 * ServiceHost handling service starts and binds. The first test opens the list twice: with no
 * playlist it expands from the resource arrays and saves, and the second time it finds a saved
 * file and reports FRESH. A tapped row then opens its episode. The second test serves one episode
 * from LocalHttpServer and checks that context menu item 11 leads AudioService to play the cached
 * file.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Podcast21633Test {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void assertRows(RecyclerView list, String[] titles) {
        // All rows have to be laid out at once, because only laid-out children are counted and
        // each child is read as a TextView.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void listsFromResourcesThenFromSavedFileAndOpensTappedEpisode() {
        ServiceHost host = new ServiceHost(app);
        Podcast21633_PlaylistManager.setCurrentPlaylist(null);
        String[] titles = app.getResources().getStringArray(R.array.Podcast21633_titles);
        ActivityController<Podcast21633> first = Robolectric.buildActivity(Podcast21633.class).setup();
        host.idle();
        // The first launch has no saved file, so it ends with the playlist expanded and saved.
        assertEquals(PlaylistStatus.SAVED, Podcast21633_PlaylistManager.getStatus(app));
        RecyclerView list = first.get().findViewById(R.id.list);
        assertRows(list, titles);
        first.pause().stop().destroy();
        // Destroying the screen detaches the adapter from the list.
        assertNull(list.getAdapter());

        // Clearing the in-memory playlist makes the second launch go through the saved file.
        Podcast21633_PlaylistManager.setCurrentPlaylist(null);
        Podcast21633 second = Robolectric.buildActivity(Podcast21633.class).setup().get();
        host.idle();
        assertEquals(PlaylistStatus.FRESH, Podcast21633_PlaylistManager.getStatus(app));
        list = second.findViewById(R.id.list);
        assertRows(list, titles);
        list.getChildAt(1).performClick();
        // Robolectric records the intent instead of launching, so the episode screen is built from
        // it by hand.
        Intent intent = shadowOf(second).getNextStartedActivity();
        Podcast21633_Episode episode = Robolectric.buildActivity(Podcast21633_Episode.class, intent).setup().get();
        host.idle();
        assertEquals(titles[1], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
            ServiceHost host = new ServiceHost(app);
            // 8192 zero bytes served as audio/mpeg; serve returns the URL the playlist item points
            // at.
            String url = server.serve("/1.mp3", new byte[8192], "audio/mpeg");
            Podcast21633_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast21633", "Podcast")
                    .withArrays(new String[]{url}, new String[]{"One"}, new String[]{"First"}, new String[]{"audio"})
                    .build());
            Podcast21633_Episode episode = Robolectric.buildActivity(Podcast21633_Episode.class,
                    new Intent(app, Podcast21633_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
            host.idle();
            // The context action starts the download, and the following idle lets it finish and
            // hand the cached file to AudioService.
            episode.onContextItemSelected(new RoboMenuItem(11));
            host.idle();
            AudioService audio = host.service(AudioService.class);
            assertTrue(audio.isPlaying());
            assertTrue(audio.isPlayingCachedFile());
            assertEquals(0, audio.currentIndex);
        }
    }
}
