package com.britero.SaludosyBendiciones;

final class Radio262664$16 implements TrackInfoCallback {
    final Radio262664 radio;
    final AudioItem item;

    Radio262664$16(final Radio262664 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata TrackMetadata) {
        this.radio.removeDialog(3);
        Radio262664.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (TrackMetadata != null) {
            this.radio.trackInfoArtist = TrackMetadata.artist;
            this.radio.trackInfoAlbum = TrackMetadata.album;
            this.radio.trackInfoYear = TrackMetadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared so a previous stream's value is not shown for this item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio262664.access$5000(this.radio);
        // The flag is set before the dialog is shown so the dialog sees it.
        this.radio.showingTrackInfo = true;
        Radio262664.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
