/*
 * Runnable that shows Radio40412's track info dialog for one AudioItem when no metadata could be
 * read. run closes dialog 3, stops and restarts the track update, assigns the fields, calls
 * updateTrackMetadata, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev28487.app291093;

final class Radio40412TrackInfoFallbackRunnable implements Runnable {
	final Radio40412 radio;
	final AudioItem item;
	Radio40412TrackInfoFallbackRunnable(Radio40412 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void run() {
    	// This path has no metadata: the dialog shows only the item's title and description, and
    	// Analytics records the error source.
    	radio.removeDialog(3);
    	radio.stopTrackUpdate();
    	// The update restarts before the fields are set, unlike the metadata path.
    	radio.startTrackUpdate();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackMetadata();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
