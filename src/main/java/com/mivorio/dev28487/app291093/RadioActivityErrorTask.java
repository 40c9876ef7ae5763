/*
 * Dismisses dialog 3 on the given Radio40411 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev28487.app291093;

import android.widget.Toast;

final class RadioActivityErrorTask implements Runnable {
    final Radio40411 radio;

    RadioActivityErrorTask(Radio40411 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
