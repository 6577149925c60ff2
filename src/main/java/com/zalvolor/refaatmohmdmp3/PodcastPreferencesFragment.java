package com.zalvolor.refaatmohmdmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in a(). onResume dereferences it, so a() must run first and the DEFAULT_PLAY_MODE key
     * must exist on the screen.
     */
    private ListPreference playModePreference;

    // Inflates the preference screen, installs it and then looks up the play mode preference.
    @Override
    public final void a() {
        // Must run after super.onCreate, otherwise the exception below is thrown.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a.a(this.d_3, this.b());
            android.support.v7.preference.d preferenceManager = this.a;
            boolean screenChanged;
            // Only a screen different from the one held replaces it. Only a replacement can post
            // the message below.
            if(screen != preferenceManager.c) {
                if(preferenceManager.c != null) {
                    preferenceManager.c.l();
                }

                preferenceManager.c = screen;
                screenChanged = true;
            } else {
                screenChanged = false;
            }

            if(screenChanged && screen != null) {
                this.b = true;
                // hasMessages stops repeated calls from queuing a second message 1 while one is
                // pending.
                if(this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }

        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause. Changes made while paused
        // are not seen until onResume refreshes the summary.
        super.onPause();
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);

        // A key not on this screen gives no preference and fails instanceof. Keys of other
        // preference types are also ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
