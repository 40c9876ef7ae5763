/*
 * Ends a track info request in failure by removing dialog 3 and telling the user, with a long
 * toast, that no track info could be fetched.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class Radio41584TrackInfoErrorRunnable implements Runnable {
	final Radio41584 radio;
	
	Radio41584TrackInfoErrorRunnable(Radio41584 radio) {
		this.radio = radio;
	}
	
	/**
	 * This dismisses dialog 3 and shows a long toast instead of the track info dialog.
	 */
	@Override
	public final void run() {
		// removeDialog also drops the dialog's saved state, so a later showDialog(3) builds it
		// anew.
		radio.removeDialog(3);
		Toast prompt = Toast.makeText(radio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		prompt.show();
	}
}
