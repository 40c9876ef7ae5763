/*
 * Takes the TrackInfo read for an item and shows it in dialog 2 once dialog 3 is removed. Artist,
 * album and year come from the info, or are blank when it is null. Title and description always
 * come from the item.
 */
package com.mivorio.dev28487.app291093;

final class Radio41584TrackInfoMetadataListener implements MetadataListener {
	final Radio41584 radio;
	final AudioItem item;
	
	Radio41584TrackInfoMetadataListener(Radio41584 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio41584.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if ( info != null ) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}	
		// Shoutcast is always blank on this path, whatever the info holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio41584.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// The dialog is prepared only after all the fields are set.
		Radio41584.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata"); 
	}
}
