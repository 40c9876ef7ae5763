/*
 * Runnable posted when Radio40410 cannot get track info; run leaves every trackInfo field and
 * showingTrackInfo unchanged.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user that the track info is unavailable.
 */
class Radio40410TrackInfoErrorRunnable implements Runnable {
    final Radio40410 owner;

    Radio40410TrackInfoErrorRunnable(Radio40410 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The loading dialog is dismissed first. The owner also serves as the Context for the
        // Toast.
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
