/*
 * Runnable posted when a Radio40406 track info request cannot be served; it ends the request with
 * a message instead of the info dialog.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class Radio40406TrackInfoErrorNotifier implements Runnable {
	
	final Radio40406 owner;
	
	@Override
	final public void run() { 
		// Removes dialog 3 and shows a long toast; no track info fields change.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio40406TrackInfoErrorNotifier(Radio40406 owner)
	{ this.owner = owner; }
}
