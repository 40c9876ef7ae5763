/*
 * MetadataListener for one AudioItem that shows a lookup result in Radio40418's track info dialog
 * through static helpers that take the activity as their argument. onTrackInfo closes dialog 3,
 * calls resetTrackInfoState, fills the six trackInfo fields on this$0, calls
 * prepareTrackInfoFields, sets showingTrackInfo, and calls dismissTrackInfoDialogs before it shows
 * dialog 2.
 */
package com.mivorio.dev28487.app291093;

final class Radio40418TrackInfoMetadataListener
    implements MetadataListener
{
    final Radio40418 this$0;
    final AudioItem item;
    Radio40418TrackInfoMetadataListener( Radio40418 radio40418 , AudioItem audioitem )
    {
        this.this$0 = radio40418;
        item = audioitem;
    }
    @Override
    public final void onTrackInfo( TrackInfo track )
    {
        // Called when track metadata is available. A null track gives empty artist, album and
        // year, so these fields are never null after this path.
        this$0.removeDialog( 3 );
        Radio40418.resetTrackInfoState( this$0 );
        this$0.trackInfoTitle = item.title;
        if( track != null ) {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared so that no value from an earlier track is shown.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // prepareTrackInfoFields runs only once all six fields hold their new values.
        Radio40418.prepareTrackInfoFields( this$0 );
        this$0.showingTrackInfo = true;
        Radio40418.dismissTrackInfoDialogs( this$0 );
        this$0.showDialog( 2 );
        // The label "MediaMetadata" separates this source from the error fallback in
        // Radio40418TrackInfoFallbackRunnable.
        Analytics.logEvent( "Radio" , "Show Track Info" , "MediaMetadata" );
    }
}
