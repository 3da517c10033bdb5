package com.britero.SaludosyBendiciones;

/**
 * Shows track info from the item alone, with every metadata field blanked.
 */
final class Radio262664$17 implements Runnable {
    final Radio262664 radio;
    final AudioItem item;

    Radio262664$17(final Radio262664 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio262664.access$5200(this.radio);
        Radio262664.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio262664.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
