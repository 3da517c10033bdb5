// Stands in for the push-notification service: there is nothing to register, so its preferences
// need no setting up.
package com.britero.SaludosyBendiciones;

import android.support.v7.preference.PreferenceFragmentCompat;

public final class OneSignalHelper {

    public static void setupPreferences(PreferenceFragmentCompat fragment) {
    }
}
