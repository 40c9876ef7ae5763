/*
 * Bridges a StreamInfoTask back to Radio40415 for one AudioItem. onResult forwards the item and
 * metadata to showTrackInfo. onError may store the response text in lastBadHtml and never touches
 * the dialogs.
 */
package com.mivorio.dev28487.app291093;

/**
 * Listener to process a result (or failure) for a track info download.
 */
final class Radio40415TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;
	final Radio40415 radio;
	
	Radio40415TrackDownloadListener(Radio40415 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String json, int code) {
		// Only codes -3 and -1 keep the raw response; every other failure is ignored and shows
		// nothing.
		switch (code) {
		case -3:
		case -1:
			radio.lastBadHtml = json;
			break;
		default:
			break;
		}
	}
}
