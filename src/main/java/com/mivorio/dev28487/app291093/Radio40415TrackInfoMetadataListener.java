/*
 * Receives the lookup result for one AudioItem and fills Radio40415's trackInfo fields: title and
 * description always from the item, artist, album and year from the result. After prepareTrackInfo
 * it sets showingTrackInfo, calls dismissPlaylist, shows dialog 2 and logs an Analytics event
 * labelled MediaMetadata.
 */
package com.mivorio.dev28487.app291093;

/**
 * Listener to handle track query completion.
 */
final class Radio40415TrackInfoMetadataListener implements MetadataListener {
	final AudioItem item;
	final Radio40415 radio;
	
	Radio40415TrackInfoMetadataListener(Radio40415 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Show the track information in a dialog.
	 * @param result the TrackInfo to display
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and
		// year blank.
		radio.removeDialog(3);
		// updateNotification runs before any field is written, the same as in the fallback
		// runnable.
		radio.updateNotification();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared, so stream text from an earlier track is not shown.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Must run after all trackInfo fields are set.
		radio.prepareTrackInfo();
		radio.showingTrackInfo = true;
		radio.dismissPlaylist();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
