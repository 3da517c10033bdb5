// Stand-in for the support library's ListPreference: wraps the framework ListPreference.
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
