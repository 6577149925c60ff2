/*
 * Opens PodcastPreferences from the episode screen's options menu, then checks its action bar and
 * the play mode list preference. The test picks the second entry from the list dialog and checks
 * the new summary, what getPlayMode returns, and that up finishes the screen.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void opensFromEpisodeMenuAndSetsPlayMode() {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        Podcast21633_PlaylistManager.setCurrentPlaylist(null);
        // The episode screen is built with no playlist and no intent extras, and its preferences
        // item still opens the settings screen.
        Podcast21633_Episode episode = Robolectric.buildActivity(Podcast21633_Episode.class).setup().get();
        host.idle();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(episode).getNextStartedActivity();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();

        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle());
        assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary());

        // The list preference opens its dialog on the main looper, so the looper is idled before
        // the dialog is fetched.
        mode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, whose summary is "Download"; the next idle lets the
        // choice be stored.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download", mode.getSummary());
        // getPlayMode reads the stored choice, not the summary.
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
