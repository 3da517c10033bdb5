/*
 * Hosts the podcast settings screen. onCreate loads a layout, swaps a PodcastPreferencesFragment
 * into its content container, and installs the toolbar as the action bar; the home button finishes
 * the activity. The static getDefaultPlayMode reads the play mode that the fragment's list stores
 * under DEFAULT_PLAY_MODE in the default shared preferences, so other code can query it without
 * opening this screen. onStart and onStop hand the activity to Analytics and AdBannerHelper.
 */
package com.britero.SaludosyBendiciones;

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
     * Falls back to STREAM when the key is absent. A stored string must be the exact name of a
     * PlayMode constant, because valueOf throws IllegalArgumentException for anything else.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            result = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()) );
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Uses replace rather than add, so when onCreate runs again after recreation any fragment
        // already in the container is swapped out, not stacked.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
        // Replace the action bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The toolbar must be made the support action bar before getSupportActionBar is
            // called, or that call returns the theme's bar or null.
            setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home arrow closes the screen instead of navigating to a declared parent. Control
        // still falls through to super for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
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

        // Send a screen view.
        Analytics.sendScreenView(this, "Podcast Settings");
    }


    @Override
    public void onStop() {
        super.onStop();

        AdBannerHelper.onActivityStop(this);
    }

}
