/*
 * Shows the track info dialog with only the item's own title and description, after removing
 * dialog 3 and clearing the loading state. It then logs this fallback as an analytics event.
 */
package com.mivorio.dev28487.app291093;

/**
 * Removes the loading dialog and shows the track info dialog with only the item's own title and description.
 */
class TrackInfoFallbackRunnable implements Runnable {
    final Radio40410 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio40410 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);

        owner.clearTrackInfoLoading();

        owner.refreshTrackInfoView();

        // The empty strings replace values left from an earlier track, so only the title and
        // description stay set.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.prepareTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
        Analytics.logEvent(
                "Radio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
