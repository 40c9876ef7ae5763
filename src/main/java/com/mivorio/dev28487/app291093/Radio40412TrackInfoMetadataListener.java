/*
 * MetadataListener for one AudioItem that turns a lookup result into Radio40412's track info
 * dialog. Title and description come from the item. Artist, album and year come from trackInfo and
 * are blanked when it is null. Then updateTrackMetadata runs, dialog 2 is shown and MediaMetadata
 * is logged.
 */
package com.mivorio.dev28487.app291093;

final class Radio40412TrackInfoMetadataListener implements MetadataListener {
	final Radio40412 radio;
	final AudioItem item;
	Radio40412TrackInfoMetadataListener(Radio40412 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// Track updates stop before the fields change and restart only after showingTrackInfo is
		// set.
		radio.stopTrackUpdate();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackMetadata();
		radio.showingTrackInfo = true;
		radio.startTrackUpdate();
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
