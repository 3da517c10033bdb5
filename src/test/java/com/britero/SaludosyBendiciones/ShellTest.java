/*
 * Robolectric tests of the app's navigation shell. The first test checks that the dashboard lists
 * its sections from two parallel string arrays and opens each one. For the first and last sections
 * it also checks that the screen shows its title and that Up returns to the dashboard. The second
 * test follows the radio screen's Preferences menu item to the play-mode settings and checks that
 * a chosen mode is stored and shown. setUp runs before each test and pre-registers service
 * binders, so the radio screen's bindService calls succeed; both tests read the toolbar through
 * the toolbar helper.
 */
package com.britero.SaludosyBendiciones;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The radio screen binds both services.
        Intent bind = new Intent("com.britero.SaludosyBendiciones.audio.action.START", null, app, AudioService.class);
        // The shadow gives this component and binder to any bindService call whose intent equals
        // this one. The action and class must therefore match the intent the app builds, or the
        // binding is not resolved.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(AudioService.class).create().get().onBind(bind));
        // AudioCacheService is registered with an explicit intent that carries no action.
        bind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(bind));
    }

    /** The home screen lists the nine sections, a tap opens each, Up comes back. */
    @Test
    public void dashboardOpensEachSectionAndUpReturns() throws Exception {
        // setup() drives the activity through create, start and resume before the assertions run.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertEquals(app.getString(R.string.app_name), toolbar(dashboard).getTitle());
        ListView sections = dashboard.findViewById(R.id.sections);
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // The count is fixed at 9. The titles and classes arrays are read by the same index, so
        // each pair must stay aligned and hold at least nine entries.
        assertEquals(9, sections.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            assertEquals(titles[i], sections.getAdapter().getItem(i));
            // Simulates a tap on row i, passing i as both the position and the id; no row view is
            // needed.
            sections.performItemClick(null, i, i);
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            // Each classes entry is a name relative to the package. For example, an entry
            // "Radio262664" must resolve to app.getPackageName() + ".Radio262664".
            assertEquals(app.getPackageName() + "." + classes[i], started.getComponent().getClassName());
            // Only sections 0 and 8 are built and checked for Up. For the other sections the test
            // checks just the started intent.
            if (i == 0 || i == 8) {
                // The screen is built from the intent the dashboard started, so any extras it
                // carries reach that screen.
                Activity screen = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                        .setup().get();
                assertEquals(titles[i], toolbar(screen).getTitle());
                // DISPLAY_HOME_AS_UP is a bit in the option mask, so it is tested with a bitwise
                // AND rather than equality.
                assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
                shadowOf(screen).clickMenuItem(android.R.id.home);
                Intent up = shadowOf(screen).getNextStartedActivity();
                assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
                // Up must start the dashboard with CLEAR_TOP and finish the current screen, so
                // that it returns to the dashboard and does not stack a second copy on top.
                assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
                assertTrue(screen.isFinishing());
            }
        }
        // The home screen is the root: no Up arrow, and Up does nothing there.
        assertEquals(0, dashboard.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(dashboard).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertFalse(dashboard.isFinishing());
    }

    /** The radio's Preferences item opens the play-mode screen, which shows and stores the mode. */
    @Test
    public void radioMenuOpensPreferencesThatStorePlayMode() {
        Radio262664 radio = Robolectric.buildActivity(Radio262664.class).setup().get();
        // Advances the main looper clock by one second, so that posts delayed by up to that long
        // have run before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MenuItem item = toolbar(radio).getMenu().findItem(R.id.preferences);
        assertEquals(app.getString(R.string.options_menu_preferences), item.getTitle());
        // A true result means the radio activity handled the item itself.
        assertTrue(radio.onOptionsItemSelected(item));
        Intent started = shadowOf(radio).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());

        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // Runs pending main-looper work before the fragment is looked up by its container id.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.options_menu_preferences), toolbar(preferences).getTitle());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                preferences.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        // The summary shows the label of the stored value, and here it expects the label of the
        // default mode before anything is chosen.
        assertEquals("Escuchar en línea", mode.getSummary().toString());

        // The stored value is the enum constant's name. Setting it must both change what
        // getDefaultPlayMode reads back and refresh the summary to the new label.
        mode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        assertEquals("Descargar", mode.getSummary().toString());

        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }

    /**
     * Returns null when the activity's layout has no view with this id, and the calling assertions
     * would then throw.
     */
    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }
}
