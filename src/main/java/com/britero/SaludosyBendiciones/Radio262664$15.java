package com.britero.SaludosyBendiciones;

/**
 * Hands a resolved track back to the radio activity; failures only record the returned page.
 */
final class Radio262664$15 implements TrackResolver.MediaCallback {
    final Radio262664 radio;
    final AudioItem item;

    Radio262664$15(final Radio262664 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack track) {
        Radio262664.access$3100(this.radio, this.item, track);
    }

    @Override
    public final void onError(final String LastBadHtml, final int i) {
        // Keep the returned page for error codes -3 and -1
        switch (i) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = LastBadHtml;
                break;
            }
        }
    }
}
