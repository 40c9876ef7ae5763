/*
 * Forwards downloaded stream metadata to the radio for display; on error codes -3 and -1 it stores
 * the URL in the radio's lastBadTrackInfoUrl, and other codes are ignored.
 */
package com.mivorio.dev28487.app291093;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio40407 radio;
	final AudioItem item;

	TrackInfoDownloadListener(Radio40407 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata m) {
		radio.showTrackInfo(item, m);
	}

	@Override
	public final void onError(String url, int code) {
		// only these error codes mark the url as bad
		switch (code) {
			case -3:
			case -1:
				radio.lastBadTrackInfoUrl = url;
				break;
			default:
				break;
		}
	}
}
