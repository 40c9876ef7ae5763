/*
 * Runnable that shows the track info dialog for one AudioItem without metadata. run closes dialog
 * 3 and calls the static helpers resetTrackInfoState and dismissTrackInfoDialogs on Radio40418. It
 * writes the item's title and description into this$0, calls prepareTrackInfoFields, sets
 * showingTrackInfo, shows dialog 2 and logs the error label.
 */
package com.mivorio.dev28487.app291093;

final class Radio40418TrackInfoFallbackRunnable
    implements Runnable
{
    final Radio40418 this$0;
    final AudioItem item;
    Radio40418TrackInfoFallbackRunnable( Radio40418 radio40418 , AudioItem audioitem )
    {
        this.this$0 = radio40418;
        item = audioitem;
    }
    /**
     * Fallback that shows only the item's title and description. Artist, album, year and shoutcast
     * are all cleared.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        Radio40418.resetTrackInfoState( this$0 );
        // Unlike Radio40418TrackInfoMetadataListener, the dialogs are dismissed here before the fields are filled.
        Radio40418.dismissTrackInfoDialogs( this$0 );
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio40418.prepareTrackInfoFields( this$0 );
        this$0.showingTrackInfo = true;
        this$0.showDialog( 2 );
        Analytics.logEvent( "Radio" , "Show Track Info" , "Error (AssetFileDescriptor)" );
    }
}
