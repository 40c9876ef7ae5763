/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio40407 radio;

	TrackInfoFailureRunnable(Radio40407 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
