/*
 * Callback that copies one lookup result into Radio40410's trackInfo fields. onTrackInfo closes
 * dialog 3, calls clearTrackInfoLoading, assigns title, artist, album, year, shoutcast and
 * description, calls prepareTrackInfoFields, sets showingTrackInfo, refreshes the view, shows
 * dialog 2 and logs MediaMetadata.
 */
package com.mivorio.dev28487.app291093;

/**
 * Shows the track info dialog with the retrieved metadata.
 */
class Radio40410TrackInfoMetadataListener implements MetadataListener {
    /**
     * The activity whose fields and dialogs this listener drives; it is fixed at construction.
     */
    final Radio40410 owner;
    final AudioItem item;

    Radio40410TrackInfoMetadataListener(Radio40410 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null trackInfo leaves artist, album and year empty. Title and description always come from
     * the item.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog ids 3 and 2 must match the ones Radio40410 creates.
        owner.removeDialog(3);

        // Runs before any field is assigned, so the values written below are the last ones set.
        owner.clearTrackInfoLoading();

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Cleared every time so that a value from an earlier display does not show.
        owner.trackInfoShoutcast = "";

        // Description
        owner.trackInfoDescription = item.description;

        // All fields must be assigned before this call.
        owner.prepareTrackInfoFields();

        owner.showingTrackInfo = true;

        owner.refreshTrackInfoView();
        owner.showDialog(2);

        Analytics.logEvent(
            "Radio",
            "Show Track Info",
            "MediaMetadata");
    }
}
