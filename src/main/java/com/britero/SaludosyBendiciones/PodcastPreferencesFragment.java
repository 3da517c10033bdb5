/*
 * Builds the settings screen from two XML resources and keeps list preferences showing their
 * selected entry as the summary. The play-mode list is looked up once in onCreatePreferences.
 * onResume sets its summary and registers this fragment as a listener on the default shared
 * preferences, and onPause unregisters it. Summaries are therefore refreshed by the listener only
 * while the fragment is resumed.
 */
package com.britero.SaludosyBendiciones;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The preferences fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;


    /**
     * Sets up the preferences
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The podcast preferences are added first and the second resource is appended to the same
        // screen. OneSignalHelper.setupPreferences then receives this fragment.
        addPreferencesFromResource(R.xml.podcast_prefs);
        // OneSignal start
        addPreferencesFromResource(R.xml.one_signal_preferences);
        OneSignalHelper.setupPreferences(this);
        // OneSignal end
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
        // Set here because the listener reacts only to later changes, not to the value already
        // stored.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }


    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // findPreference returns null for a key that is not on this screen, and instanceof is
        // false for null, so changes to other keys are ignored.
        final Preference updatedPref = findPreference(key);
        // Refresh list preferences with their current entry
        if (updatedPref instanceof ListPreference) {
            updatedPref.setSummary(((ListPreference) updatedPref).getEntry());
        }
    }
}
