/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, blanking artist,
 * album, year and shoutcast fields, then logs the event to analytics with an AssetFileDescriptor
 * error label.
 */
package com.mivorio.dev28487.app291093;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio40407 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio40407 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
