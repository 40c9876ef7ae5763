/*
 * Runnable that ends one Radio40406 item's track info request when no metadata can be read,
 * showing dialog 2 with title and description only and logging it as an AssetFileDescriptor error.
 */
package com.mivorio.dev28487.app291093;

final class Radio40406TrackInfoFallbackRunnable implements Runnable {
	
	final Radio40406 owner;
	
	final AudioItem audioItem;
	
	@Override
	final public void run() { 
		// Fallback that keeps only the title and description. Unlike the metadata path,
		// onFullUpdateUI runs before the fields are set.
		owner.removeDialog(3);
		// The show-track thread is stopped before any field is touched.
		owner.stopShowTrackThread(); 
		owner.onFullUpdateUI();
		
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.initTrackLabels();

		owner.showingTrackInfo = true;
		owner.showDialog(2);

		Analytics.logEvent(
				"Radio", // category
				"Show Track Info",  // event action
				"Error (AssetFileDescriptor)");
	}
	
	Radio40406TrackInfoFallbackRunnable(Radio40406 owner, AudioItem audioItem)
	{ this.owner = owner; this.audioItem = audioItem; }
}
