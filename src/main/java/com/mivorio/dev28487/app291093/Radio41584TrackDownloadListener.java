/*
 * Passes a StreamInfoTask's outcome back to Radio41584: every result goes to showTrackInfo for
 * this item, and on some failures the string that comes with the error is also kept in
 * radio.lastBadHtml.
 */
package com.mivorio.dev28487.app291093;

final class Radio41584TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio41584 radio;
	final AudioItem item;
	
	Radio41584TrackDownloadListener(Radio41584 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		// After an error StreamInfoTask still calls onResult with TrackMetadata.empty(), so
		// showTrackInfo runs either way.
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Other failures are
		// ignored.
		if ( (status == -3) ||
			 (status == -1) ) {
			radio.lastBadHtml = html;
		}
	}

}
