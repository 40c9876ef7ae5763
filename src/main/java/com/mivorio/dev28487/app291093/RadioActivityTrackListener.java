/*
 * StreamInfoTask listener that passes a downloaded TrackMetadata to Radio40411.showTrackInfo
 * together with the AudioItem.
 */
package com.mivorio.dev28487.app291093;

final class RadioActivityTrackListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Radio40411 radio;

    RadioActivityTrackListener(Radio40411 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override // com.mivorio.dev28487.app291093.StreamInfoTask.DownloadListener
    public final void onResult(TrackMetadata track) {
        this.radio.showTrackInfo(this.item, track);
    }

    @Override // com.mivorio.dev28487.app291093.StreamInfoTask.DownloadListener
    public final void onError(String html, int displayType) {
        // Only display types -3 and -1 keep the HTML in lastBadHtml. Other error types are
        // ignored.
        if (displayType == -3 || displayType == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
