/*
 * Callback for one Radio40406 item's stream info download, holding the owner and the item so a
 * result is shown against the item that was asked for.
 */
package com.mivorio.dev28487.app291093;

final class Radio40406TrackDownloadListener implements 
	StreamInfoTask.DownloadListener {
	final Radio40406 owner;
	
	final AudioItem audioItem;

	@Override
	final public void onResult(TrackMetadata metadata) 
	{ 
		owner.showTrackInfo(audioItem, metadata);
	}
	
	@Override
	final public void onError(String html, int reason)
	{
		// Only reasons -3 and -1 keep the HTML on the owner; other failures are dropped without
		// any report.
		if (reason == -3 || reason == -1) {
			owner.lastBadHtml = html; 
		}
	}
	
	Radio40406TrackDownloadListener(Radio40406 owner, AudioItem audioItem)
	{ this.owner = owner; this.audioItem = audioItem; }
}
