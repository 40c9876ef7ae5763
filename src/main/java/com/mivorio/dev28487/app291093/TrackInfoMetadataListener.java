/*
 * Takes track metadata for one item, removes dialog 3 and shows dialog 2. Title and description
 * always come from the item; artist, album and year come from the metadata, or are blank when it
 * is null. The shoutcast field is always blanked, and the event is logged to analytics.
 */
package com.mivorio.dev28487.app291093;

final class TrackInfoMetadataListener implements MetadataListener {
	final Radio40407 radio;
	final AudioItem item;

	TrackInfoMetadataListener(Radio40407 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo m) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		if (m != null) {
			radio.trackInfoArtist = m.artist;
			radio.trackInfoAlbum = m.album;
			radio.trackInfoYear = m.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
