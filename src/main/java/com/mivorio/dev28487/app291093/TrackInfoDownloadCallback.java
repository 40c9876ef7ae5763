package com.mivorio.dev28487.app291093;

/**
 * Passes downloaded track metadata to the activity and keeps the text of failed downloads.
 */
class TrackInfoDownloadCallback implements StreamInfoTask.DownloadListener {
    final Radio40410 owner;
    final AudioItem item;

    TrackInfoDownloadCallback(Radio40410 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata trackMetadata) {
        owner.showTrackInfo(this.item, trackMetadata);
    }

    /**
     * Only error codes -3 and -1 keep the returned text. All other codes are ignored.
     */
    @Override
    public void onError(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                owner.lastBadTrackHtml = html;
                break;
        }
    }
}
