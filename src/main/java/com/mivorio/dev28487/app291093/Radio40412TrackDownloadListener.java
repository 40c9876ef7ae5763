/*
 * onResult passes the item together with the TrackMetadata to Radio40412.showTrackInfo. onError
 * never shows a dialog or toast; it can only update lastBadTrackInfoHtml.
 */
package com.mivorio.dev28487.app291093;

/**
 * Listener for one item's metadata download; a success shows the track info for that item.
 */
final class Radio40412TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio40412 radio;
	final AudioItem item;
	Radio40412TrackDownloadListener(Radio40412 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetadata) { 
		radio.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) { 
		switch (responseCode) {
		// Only codes -3 and -1 keep the returned HTML in lastBadTrackInfoHtml; other codes are
		// ignored.
		case -3:
		case -1:
			radio.lastBadTrackInfoHtml = html;
			break;
		}
	}
}
