/*
 * Copies a non-live track into the public folder for its sound type on the IntentService worker
 * thread. It then registers the file in MediaStore and makes it the default for that type.
 * onHandleIntent reads the item, asset folder and type, setAsSound writes the bytes that open
 * supplies and inserts the row, and a local broadcast always reports success or error.
 */
package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track into the public sounds folder of its type and makes it the default sound. */
public class SetRingtoneService extends IntentService {
    /**
     * This prefix keeps the extra names and broadcast actions unique to this service.
     */
    private static final String P = "com.mivorio.dev28487.app291093.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = P + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = P + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = P + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = P + "RINGTONE_SET";
    static final String BROADCAST_ERROR = P + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item or a live stream is never copied and is reported as an error.
        if (item != null && !item.source.isLiveStream()) {
            try {
                set = setAsSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // Any I/O or runtime failure becomes the error broadcast instead of ending the
                // worker.
                set = false;
            }
        }
        // A receiver's filter matches only if it holds every category of the intent, so listeners
        // must include CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, the default ringtone included, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The name is the URI's last path segment, e.g. a uri ending in tracks/song.mp3 gives
        // song.mp3; an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one flag is true; any other type value leaves all
        // three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // A null URI means no row was added, so the default sound is left unchanged.
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The track's bytes: from the app's assets, else from the cache's copy, else from its web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The cached copy is checked first, so a cached asset or remote item is read from local
        // storage.
        File cached = AudioService.cachedFile(item);
        if (cached != null) {
            return new java.io.FileInputStream(cached);
        }
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }
}
