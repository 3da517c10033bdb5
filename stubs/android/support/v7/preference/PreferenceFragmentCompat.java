// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment that asks
// its subclass for the preferences when created and hands found preferences out as support wrappers.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here; the library reads it from the fragment's arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    // Null when no preference has the key.
    public Preference findPreference(String key) {
        android.preference.Preference found = findPreference((CharSequence) key);
        if (found instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) found);
        }
        return found == null ? null : new Preference(found);
    }
}
