/*
 * DownloadListener for one AudioItem that reports a StreamInfoTask's outcome to the Radio40418
 * held in this$0. onResult passes this$0, the item and the metadata to the static
 * Radio40418.showTrackInfo, and onError shows nothing.
 */
package com.mivorio.dev28487.app291093;

final class Radio40418TrackDownloadListener
    implements StreamInfoTask.DownloadListener
{
    final Radio40418 this$0;
    final AudioItem item;
    Radio40418TrackDownloadListener( Radio40418 radio40418 , AudioItem audioitem )
    {
        this.this$0 = radio40418;
        item = audioitem;
    }
    @Override
    public final void onError( String html , int errorCode )
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Other codes leave it as it
        // was.
        if( errorCode == -3 || errorCode == -1 )
            this$0.lastBadHtml = html;
    }
    @Override
    public final void onResult( TrackMetadata info )
    {
        Radio40418.showTrackInfo( this$0 , item , info );
    }
}
