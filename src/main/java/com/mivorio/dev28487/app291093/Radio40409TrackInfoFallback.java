/*
 * Runnable that shows Radio40409's track info dialog for one AudioItem when there is no metadata.
 * run closes dialog 3, clears and refreshes the owner's track state, writes the item's title and
 * description with the other fields blank, and then shows dialog 2.
 */
package com.mivorio.dev28487.app291093;

final class Radio40409TrackInfoFallback implements Runnable
{
	final Radio40409 owner;
	final AudioItem item;
	
	Radio40409TrackInfoFallback(Radio40409 owner, AudioItem item)
	{ this.owner = owner; this.item = item; }
	
	/** shows the track info with only the item's title and description **/
	@Override
	public final void run()
	{ owner.removeDialog(3);
      // Here the dialog is refreshed before the fields are set, unlike in TrackInfoHandler.
      Radio40409.clearTrackInfoState(owner);
      Radio40409.refreshTrackInfoDialog(owner);
	  owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
      owner.trackInfoShoutcast = ""; owner.trackInfoDescription = item.description;
      // populateTrackInfoViews runs only after every field holds its new value, and
      // showingTrackInfo is set before dialog 2 is shown.
      Radio40409.populateTrackInfoViews(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      // The event label marks this as the fallback path.
      Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
