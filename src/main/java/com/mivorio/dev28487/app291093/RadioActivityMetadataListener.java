/*
 * Callback for arriving track metadata. It fills the track-info fields on Radio40411 from the
 * AudioItem's title and description and, when present, the TrackInfo's artist, album and year. It
 * then refreshes the views, replaces dialog 3 with dialog 2 and logs an analytics event. The
 * fields are assigned before updateTrackInfoViews so the refreshed views show the new values.
 */
package com.mivorio.dev28487.app291093;

final class RadioActivityMetadataListener implements MetadataListener {
    final AudioItem item;
    final Radio40411 radio;

    RadioActivityMetadataListener(Radio40411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.mivorio.dev28487.app291093.MetadataListener
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so no value from an
        // earlier track is shown.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDisplay();
        // The dialog is shown only after showingTrackInfo and the display are prepared.
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
