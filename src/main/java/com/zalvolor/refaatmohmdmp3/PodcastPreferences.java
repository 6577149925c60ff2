/*
 * Activity that shows the preference screen under a toolbar used as the action bar, with the up
 * button closing the screen. It also offers a static lookup of the chosen default play mode, read
 * from the default shared preferences that the screen writes.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Returns STREAM when no mode is stored; a stored string must be a PlayMode constant name, or
     * valueOf throws IllegalArgumentException.
     */
    public static PlayMode getPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        // Restore preferences
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            if (settings.contains("DEFAULT_PLAY_MODE")) {
                playMode = PlayMode.valueOf(
                        settings.
                                getString("DEFAULT_PLAY_MODE",
                                        PlayMode.STREAM.name())
                );
            }
        }
        return playMode;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        /* Use the toolbar of this screen as the action bar. */
        toolbar =
                findViewById(R.id.toolbar);
        // When the layout has no toolbar, whatever action bar the theme provides is set up
        // instead, if there is one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up closes this screen rather than navigating to a parent activity; the item still
            // reaches super afterwards.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reported after super.onStop has run.
        LifecycleTracker.onActivityStop(this);
    }
}
