/*
 * A Runnable that shows track info built only from the AudioItem. It removes dialog 3 and fills in
 * the item's title and description, with blank artist, album, year and shoutcast. It then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev28487.app291093;

final class TrackInfoFallback implements Runnable {

	private final Radio40408 radio;
	private final AudioItem item;
	
	TrackInfoFallback(
			final Radio40408 radio,
			final AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.createTrackInfoDialog();
		// The fields are assigned after clearTrackInfo and createTrackInfoDialog, and before
		// applyTrackInfo and showDialog run.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent(
				"Radio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}

}
