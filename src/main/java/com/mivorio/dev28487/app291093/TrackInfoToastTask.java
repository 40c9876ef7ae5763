/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable
{
	final Radio40409 owner;
	
	TrackInfoToastTask(Radio40409 owner)
	{ this.owner = owner; }
	
	@Override
	public final void run()
	{ owner.removeDialog(3);
	  Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
