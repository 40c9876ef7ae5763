/*
 * Fills the owner's track-info fields for one AudioItem from received TrackInfo, then refreshes
 * the views and shows dialog 2, replacing dialog 3.
 */
package com.mivorio.dev28487.app291093;

final class TrackInfoHandler implements MetadataListener
{
	final Radio40409 owner;
	final AudioItem item;
	
	TrackInfoHandler(Radio40409 owner, AudioItem item)
	{ this.owner = owner; this.item = item; }

    @Override
	public final void onTrackInfo(TrackInfo md)
	{ owner.removeDialog(3);
      Radio40409.clearTrackInfoState(owner);
      owner.trackInfoTitle = item.title;
      // With null metadata, artist, album and year become empty strings; title and description
      // come from the item either way.
      if(md!=null)
      { owner.trackInfoArtist = md.artist;
        owner.trackInfoAlbum = md.album;
        owner.trackInfoYear = md.year;
      }
      else { owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = ""; }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // Fields are filled before the views are populated and the dialog is refreshed and shown.
      Radio40409.populateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      Radio40409.refreshTrackInfoDialog(owner);
      owner.showDialog(2);
      Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
