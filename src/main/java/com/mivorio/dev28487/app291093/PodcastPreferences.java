/*
 * Reads the playback mode from the default shared preferences, where it is stored by enum name
 * under PLAYER_MODE.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback preferences. */
public final class PodcastPreferences {
    static final String PLAYER_MODE = "PlayerMode";

    private PodcastPreferences() {
    }

    static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws if the stored name matches no PlayerMode constant.
        return PlayerMode.valueOf(mode);
    }
}
