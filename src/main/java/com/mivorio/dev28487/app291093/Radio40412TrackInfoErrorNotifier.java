/*
 * Runnable bound to one Radio40412 that ends a failed track info request; the activity is both the
 * dialog owner and the Toast's Context.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class Radio40412TrackInfoErrorNotifier implements Runnable {
	final Radio40412 radio;
	Radio40412TrackInfoErrorNotifier(Radio40412 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void run() {
    	// Removes dialog 3 and shows a long toast instead of track info.
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
