package com.britero.SaludosyBendiciones;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: the subclass's layout, the toolbar as action bar, Up to the Dashboard
 * and the Preferences menu item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is stored in the static field, so the field does not keep this
        // screen alive after it is destroyed.
        WallpaperHelper.context = getApplicationContext();
        // The subclass's layout must be set first, because the toolbar is looked up in it.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar or the screen turns it off, no support action bar is set
        // here, so later code must allow for a null one.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart and state restore, so the banner loads once the layout
        // is complete.
        onDelayedAdLoad();
    }

    /**
     * Called once the screen is up; subclasses load their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Colours picked from a screen's header image; -1 means none. No screen has such an image, so
     * nothing calls this.
     */
    protected void onToolbarSwatchReady(int primaryColorSwatch, int accentColorSwatch) {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * This is not an override: subclasses call it from their own menu creation. Returning true
     * lets the menu show.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
        if (addPreferences) {
            inflater.inflate(R.menu.preferences_options_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP brings back a Dashboard already in the task and closes the screens above
            // it. finish also closes this one.
            startActivity(new Intent(this, Dashboard.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Dashboard is a screen's parent when the screen's class is one of the Dashboard's
     * sections, as listed by getParentClassNamesArray.
     */
    public static class ParentNavigationHelper {
        public boolean isReachable(AndromoActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }
}
