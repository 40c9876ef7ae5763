/*
 * Receives the outcome of a StreamInfoTask download for one AudioItem and passes it to its
 * Radio40409 owner.
 */
package com.mivorio.dev28487.app291093;

final class TrackDownloadHandler implements StreamInfoTask.DownloadListener
{
	final Radio40409 owner;
	final AudioItem item;
	
	TrackDownloadHandler(Radio40409 owner, AudioItem item)
	{ this.owner = owner; this.item = item; }

    @Override
	public final void onResult(TrackMetadata tad)
	{ Radio40409.showTrackInfo(owner,item,tad); }
	
    @Override
    public final void onError(String errHTML, int errCode)
    { if(errCode==-3 || errCode==-1)
	  owner.lastBadTrackInfoHtml = errHTML;
	}
}
