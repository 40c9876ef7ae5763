/*
 * Shows track info for an item when no metadata could be read. It removes dialog 3 and sets the
 * track info fields to the item's title and description, with every other field blank. It then
 * shows dialog 2 and logs which path was taken.
 */
package com.mivorio.dev28487.app291093;

final class Radio41584TrackInfoFallbackRunnable implements Runnable {
	final Radio41584 radio;
	final AudioItem item;
	
	Radio41584TrackInfoFallbackRunnable(Radio41584 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * This shows the track info dialog with only the title and description. Here
	 * prepareTrackInfoDialog runs before the fields are filled.
	 */
	@Override
	public final void run() {
		 radio.removeDialog(3);
		 Radio41584.clearTrackInfo(radio);
		 Radio41584.prepareTrackInfoDialog(radio);
		 radio.trackInfoTitle = item.title;
		 radio.trackInfoArtist = "";
		 radio.trackInfoAlbum = "";
		 radio.trackInfoYear = "";
		 radio.trackInfoShoutcast = "";
		 radio.trackInfoDescription = item.description;
		 Radio41584.updateTrackInfoViews(radio);
		 radio.showingTrackInfo = true;
		 radio.showDialog(2);
		 // The event label marks this fallback path, so it can be told apart from the
		 // MediaMetadata path.
		 Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
