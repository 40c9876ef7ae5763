/*
 * Receives the outcome of a track-info download for one AudioItem. A result is passed to the radio
 * instance for display. An error only stores the response text on it, and only for codes -3 and
 * -1.
 */
package com.mivorio.dev28487.app291093;

final class TrackDownloadListener implements com.mivorio.dev28487.app291093.StreamInfoTask.DownloadListener {
	
	private final Radio40408 radio;
	private final AudioItem item;
	
	TrackDownloadListener(
			final Radio40408 radio,
			final AudioItem item) { 
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		// Only failure codes -3 and -1 keep the response text
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		// This overwrites any text stored earlier. Other codes leave the previous value in place.
		radio.lastBadHtml = html;
	}
}
