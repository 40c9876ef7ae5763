package com.mivorio.dev28487.app291093;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist. */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A playlist manager loaded a fresh playlist (on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded this playlist (on its worker thread); it keeps its id. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
