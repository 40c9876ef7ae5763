/*
 * Runnable that ends one item's Radio40405 track info request and opens the info panel with title
 * and description only, then logs the outcome as an AssetFileDescriptor error.
 */
package com.mivorio.dev28487.app291093;

final class Radio40405TrackInfoFallbackRunnable implements Runnable
{
	final Radio40405 radio;
	final AudioItem item;
	
	Radio40405TrackInfoFallbackRunnable(final Radio40405 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fallback that shows only the item's title and description. Every other field is blanked
		// so nothing from an earlier track remains.
		radio.removeDialog(3);
		radio.clearLoadingState();

		radio.resetTrackInfoPanel();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set before showDialog(2), so the flag is already true when the panel opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
