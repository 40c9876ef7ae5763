/*
 * Fallback that shows track info using only the AudioItem's title and description, with artist,
 * album, year and Shoutcast fields blank. It follows the same sequence as the metadata listener,
 * except that prepareTrackInfoDisplay runs before the fields are set. The analytics label records
 * that this error path was taken.
 */
package com.mivorio.dev28487.app291093;

final class RadioActivityTrackInfoTask implements Runnable {
    final AudioItem item;
    final Radio40411 radio;

    RadioActivityTrackInfoTask(Radio40411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.prepareTrackInfoDisplay();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
