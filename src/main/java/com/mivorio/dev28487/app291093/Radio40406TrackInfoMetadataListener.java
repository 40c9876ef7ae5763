/*
 * Listener for one Radio40406 item's metadata result: it fills the owner's track info fields from
 * the item and the result, refreshes the labels and the screen, then opens dialog 2 and logs a
 * MediaMetadata event.
 */
package com.mivorio.dev28487.app291093;

final class Radio40406TrackInfoMetadataListener implements MetadataListener {
	
	final Radio40406 owner;
	
	final AudioItem audioItem;
	
	@Override
	final public void onTrackInfo(TrackInfo info) { 
		// Dialog 3 is removed and the show-track thread stopped before dialog 2 is shown.
		owner.removeDialog(3);
		// Stopped before the fields change, the same order the fallback uses.
		owner.stopShowTrackThread(); 

		owner.trackInfoTitle = audioItem.title;
		// Null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is cleared on every call, whether info is null or not.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.initTrackLabels();
		
		// Set before onFullUpdateUI, so the refresh sees track info as shown.
		owner.showingTrackInfo = true;
		owner.onFullUpdateUI();
		owner.showDialog(2);

		Analytics.logEvent(
				"Radio", // category
				"Show Track Info",  // event action
				"MediaMetadata"); // event label
	}

	Radio40406TrackInfoMetadataListener(Radio40406 owner, AudioItem audioItem)
	{ this.owner = owner; this.audioItem = audioItem; }
}
