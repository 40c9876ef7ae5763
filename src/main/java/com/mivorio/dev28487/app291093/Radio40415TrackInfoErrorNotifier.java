/*
 * Holds the Radio40415 activity, which is both the owner of dialog 3 and the Context for the long
 * unable_to_get_track_info toast.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and reports that the track info could not be retrieved.
 */
final class Radio40415TrackInfoErrorNotifier implements Runnable {
	final Radio40415 radio;
	
	Radio40415TrackInfoErrorNotifier(Radio40415 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and only a toast is shown, with no track info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
