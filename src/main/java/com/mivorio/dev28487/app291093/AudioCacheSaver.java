/*
 * Writes a registered AudioCacheMap to the app's private storage on an IntentService worker,
 * running as a foreground service while it does. The map is looked up by file name in
 * AudioCacheService's registry and written with save. The outcome goes out as a local broadcast
 * ending in SAVED or ERROR, carrying the file name. AudioCacheUpdater shares startForeground and
 * save.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a registered cache map to its file, in the foreground. */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.mivorio.dev28487.app291093.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called from onCreate, so the notification is up before the first intent is handled.
        startForeground(this);
    }

    /** A started foreground service must show its notification at once. */
    static void startForeground(android.app.Service service) {
        // Every service that calls this uses the same notification id and the audio_cache channel,
        // with the saving-cache title and the system download icon.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
    }

    /** Writes the map to the app's private file. */
    static void save(Context context, AudioCacheMap map, String file) throws IOException {
        // MODE_PRIVATE replaces the file's contents. try-with-resources closes the stream on every
        // path, which map.write leaves to its caller.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(file);
        String result = "SAVED";
        try {
            // An unregistered name becomes an IOException, so it reports ERROR in the same way as
            // a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + file);
            }
            save(this, map, file);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FILENAME", file));
    }
}
