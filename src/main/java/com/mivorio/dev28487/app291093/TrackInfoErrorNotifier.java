/*
 * A Runnable that removes dialog 3 from the radio instance and shows a long toast saying that
 * track info could not be obtained.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	private final Radio40408 radio;
	
	TrackInfoErrorNotifier(final Radio40408 radio) { 
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
