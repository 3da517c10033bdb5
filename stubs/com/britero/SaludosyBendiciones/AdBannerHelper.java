// Stands in for the ad network's banner: this build shows no ads, so the banner area stays empty
// and hidden.
package com.britero.SaludosyBendiciones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBannerHelper {

    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void resetBanner() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
