/*
 * Runnable posted to end a Radio40405 track info request that cannot be served; it touches only
 * the dialogs and a toast, never the track info fields.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class Radio40405TrackInfoErrorNotifier implements Runnable
{
	final Radio40405 radio;
	
	Radio40405TrackInfoErrorNotifier(final Radio40405 radio)
	{
		this.radio = radio;
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of opening the track info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
