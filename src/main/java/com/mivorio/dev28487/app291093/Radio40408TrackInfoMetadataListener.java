/*
 * Callback for a metadata lookup on one AudioItem that turns the result into Radio40408's track
 * info display. onTrackInfo closes dialog 3, resets state through clearTrackInfo, writes the six
 * trackInfo fields on the activity, then calls applyTrackInfo, sets showingTrackInfo, builds and
 * shows the dialog, and logs an Analytics event labelled MediaMetadata.
 */
package com.mivorio.dev28487.app291093;

/**
 * Fills the track info fields from item and trackInfo and shows dialog 2. A null trackInfo leaves
 * artist, album and year empty.
 */
final class Radio40408TrackInfoMetadataListener implements MetadataListener {
	
	private final Radio40408 radio;
	private final AudioItem item;
	
	Radio40408TrackInfoMetadataListener(
			final Radio40408 radio,
			final AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (null != trackInfo) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is blanked on every call, whether or not trackInfo is null.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are set before applyTrackInfo, and the dialog is built and shown only after
		// that.
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.createTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent(
				"Radio",
				"Show Track Info",
				"MediaMetadata");
	}
}
