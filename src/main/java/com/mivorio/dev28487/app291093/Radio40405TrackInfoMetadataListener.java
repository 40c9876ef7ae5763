/*
 * Listener for one item's metadata lookup on Radio40405: on a result it closes the progress
 * dialog, copies the item and any metadata into the owner's track info fields, refreshes the views
 * and opens dialog 2.
 */
package com.mivorio.dev28487.app291093;

final class Radio40405TrackInfoMetadataListener implements MetadataListener
{
	final Radio40405 radio;
	final AudioItem item;
	
	Radio40405TrackInfoMetadataListener(final Radio40405 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metaData)
	{
		// The panel opens even without metadata, replacing dialog 3 with dialog 2.
		radio.removeDialog(3);
		radio.clearLoadingState();

		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from an earlier track are not
		// shown.
		if (metaData != null)
		{
			radio.trackInfoArtist = metaData.artist;
			radio.trackInfoAlbum = metaData.album;
			radio.trackInfoYear = metaData.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Unlike the fallback, which resets the panel before setting the fields, this path resets
		// it after the views are updated and just before dialog 2 shows.
		radio.resetTrackInfoPanel();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
