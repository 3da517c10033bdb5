/*
 * Starts an activity from the given one, passing the intent unchanged.
 */
package com.britero.SaludosyBendiciones;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
