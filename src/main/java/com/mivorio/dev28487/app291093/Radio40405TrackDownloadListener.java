/*
 * Receives the outcome of a stream info download for one item on Radio40405: a result is passed
 * with that item to showTrackInfo, and an error may keep the received text in lastBadHtml.
 */
package com.mivorio.dev28487.app291093;

/**
 * Completion shows the fetched metadata, and errors never show anything to the user.
 */
final class Radio40405TrackDownloadListener implements StreamInfoTask.DownloadListener
{
	final Radio40405 radio;
	final AudioItem item;
	
	Radio40405TrackDownloadListener(final Radio40405 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata)
	{
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int status)
	{
		// Only error codes -3 and -1 keep the received text
		if (status == -3 || status == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
