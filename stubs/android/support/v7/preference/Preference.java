// Stand-in for the support library's Preference: wraps the framework Preference with the same key.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    /**
     * No public Context constructor, unlike the library's Preference.
     */
    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
