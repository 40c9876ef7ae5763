/*
 * run closes dialog 3 and calls updateNotification and dismissPlaylist. It takes title and
 * description from the item and blanks artist, album, year and shoutcast on Radio40415. Then it
 * calls prepareTrackInfo, sets showingTrackInfo, shows dialog 2 and logs the Error
 * (AssetFileDescriptor) label.
 */
package com.mivorio.dev28487.app291093;

/**
 * Runnable that shows the track info dialog without metadata after an AssetFileDescriptor error.
 */
final class Radio40415TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Radio40415 radio;
	
	Radio40415TrackInfoFallbackRunnable(Radio40415 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as a null metadata result, except that the playlist is dismissed before the
		// fields are set.
		radio.removeDialog(3);
		radio.updateNotification();
		radio.dismissPlaylist();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
