package com.britero.SaludosyBendiciones;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports that track info could not be fetched.
 */
final class Radio262664$18 implements Runnable {
    final Radio262664 radio;

    Radio262664$18(final Radio262664 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
