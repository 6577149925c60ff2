/*
 * Shows the preferences from the podcast_preferences resource and keeps each list preference's
 * summary equal to its selected entry. The play mode summary is set on every resume. Later changes
 * arrive through a default shared preferences listener, which is registered only between onResume
 * and onPause.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreatePreferences. onResume dereferences it, so the DEFAULT_PLAY_MODE key must
     * exist on the screen.
     */
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it and then looks up the play mode preference.
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry is null when the stored value matches none of the entries, so DEFAULT_PLAY_MODE
        // needs a value from its list before this runs.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key with no preference on this screen gives null, which fails the instanceof
        // check and is ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary shows the entry label, not the stored value.
            pref.setSummary(listPref.getEntry());
        }
    }
}
