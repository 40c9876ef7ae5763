package com.mivorio.dev28487.app291093;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles one request at a time on a worker thread, so these fields describe only
 * the current download. Cancel requests arrive through onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {

    /** URI of the file to be downloaded. */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev28487.app291093.extra.FROM_URI";
    /** Path of the file to download to on disk. */
    public static final String EXTRA_TO_PATH = "com.mivorio.dev28487.app291093.extra.TO_PATH";
    /** Accept header for content types. */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev28487.app291093.extra.ACCEPT_HEADER";
    /** List of unacceptable content types. */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev28487.app291093.extra.UNACCEPTABLE_MIME_TYPES";
    /** Should any existing file be overwritten? */
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev28487.app291093.extra.OVERWRITE";
    /** Total number of bytes in the file as reported by broadcasts. */
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev28487.app291093.extra.TOTAL_BYTES";
    /** Number of bytes transferred so far as reported by broadcasts. */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev28487.app291093.extra.PROGRESS_BYTES";
    /** Error message as reported by broadcasts. */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev28487.app291093.extra.ERROR_MESSAGE";
    /** Timestamp of download request. */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev28487.app291093.extra.TIMESTAMP";

    // Cancel task
    public final static String ACTION_CANCEL = "com.mivorio.dev28487.app291093.FileDownloader.action.CANCEL";

    // Broadcast actions
    public static final String DOWNLOADING = "com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADING";
    public static final String PROGRESS = "com.mivorio.dev28487.app291093.FileDownloader.broadcast.PROGRESS";
    public static final String DOWNLOADED = "com.mivorio.dev28487.app291093.FileDownloader.broadcast.DOWNLOADED";
    public static final String ERROR = "com.mivorio.dev28487.app291093.FileDownloader.broadcast.ERROR";
    public static final String CANCELLED = "com.mivorio.dev28487.app291093.FileDownloader.broadcast.CANCELLED";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or set them on the main thread.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * A new instance is made for each download. Setting its cancelled flag stops further progress
     * broadcasts.
     */
    DownloadProgress progress;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the file in the background.
     * @param fromUri URI of the file to download
     * @param toPath Path of the file to be saved on disk
     * @param acceptHeader Accept header for content types
     * @param unacceptableMimeTypes List of any unacceptable content types
     * @param overwrite Should any existing file be overwritten?
     * @param parentIntent Intent to be used as parent for any broadcasts
     * @return The downloaded file, or null on failure.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent parentIntent) {
        if (fromUri == null || toPath == null)
            // Parameters are either missing or invalid!
            return null;

        File to = new File(toPath);
        if (to.isDirectory()) {
            // The path is simply a directory, so we generate the file's name.
            final String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
            // This exception is not an IOException, so it is not handled by the catch below and
            // leaves onHandleIntent.
            if (guessedFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, guessedFileName);
        }

        // If the file exists and overwrite is false, nothing is fetched and the existing file is
        // returned and later reported as downloaded.
        if (overwrite || !to.exists()) {
            final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock keeps the radio up during the transfer. It is not reference counted,
            // so a single release frees it. If acquire fails, the failure is logged and the
            // download continues without the lock.
            final WifiManager.WifiLock wl = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wl != null) {
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                final String pathToDownloadTo = to.getAbsolutePath();
                final Intent downloadingBroadcast = new Intent();
                downloadingBroadcast.setAction(DOWNLOADING);
                downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Parent extras go in first so the explicit extras that follow replace any with
                // the same keys.
                if (parentIntent != null)
                    downloadingBroadcast.putExtras(parentIntent.getExtras());
                downloadingBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingBroadcast.putExtra(EXTRA_TO_PATH, pathToDownloadTo);
                broadcastManager.sendBroadcast(downloadingBroadcast);

                // The progress listener gets its own copy of the parent intent.
                progress = new DownloadProgress(fromUri, new Intent(parentIntent));
                final HttpURLConnection connection = HttpDownloader.connect(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // Throwing an IOException subtype sends an unacceptable type down the same
                    // path as network errors: an ERROR broadcast and a null result.
                    if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    HttpDownloader.download(connection, to, progress);
                }
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), parentIntent);
                return null;
            } finally {
                // The release sits in finally so the lock is freed on success, on I/O failure and
                // on any other exception.
                if (wl != null && wl.isHeld())
                    wl.release();
            }
        }

        return to;
    }

    private final class DownloadProgress implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgress(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, no more progress is broadcast, and the flag is returned to the
            // caller.
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // The buffer is 5% of the total size but at least 2 MiB. A 100 MiB file gives
            // 5,242,880 bytes; a 10 MiB file or an unknown total of 0 gives 2,097,152. Java's
            // double-to-int cast saturates, so totals above about 40 GiB yield Integer.MAX_VALUE.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }
    }

    /**
     * Sends a broadcast to notify UI of the download progress.
     * @param fromUri File URI
     * @param progressBytes Number of bytes transferred so far
     * @param totalBytes Total number of bytes in the file
     * @param parentIntent Intent to be used as parent for the broadcast
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
        final Intent progressBroadcast = new Intent();
        progressBroadcast.setAction(PROGRESS);
        progressBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            progressBroadcast.putExtras(parentIntent.getExtras());
        progressBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        progressBroadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressBroadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressBroadcast);
    }

    /**
     * Sends a broadcast that the download was cancelled.
     * @param fromUri File URI
     * @param parentIntent Intent to be used as parent for the broadcast
     */
    private void sendCancelled(String fromUri, Intent parentIntent) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(CANCELLED);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            errorBroadcast.putExtras(parentIntent.getExtras());
        errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * Sends a broadcast that downloading failed.
     * @param fromUri File URI
     * @param errorMessage Error message
     * @param parentIntent Intent to be used as parent for the broadcast
     */
    private void sendError(String fromUri, String errorMessage, Intent parentIntent) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            errorBroadcast.putExtras(parentIntent.getExtras());
        errorBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        errorBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the in-flight download so it stops at its next progress callback.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null URI here.
        if (fromUri == null || toPath == null) {
            // Parameters are either missing or invalid!
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before success, so a cancelled run reports CANCELLED even when a
        // file came back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means an error was already broadcast or the parameters were rejected, so
        // nothing more is sent.
        if (file != null)
            sendSuccess(fromUri, file.getAbsolutePath(), intent);
    }

    /**
     * Broadcasts a success message with the source URI and the downloaded file's path.
     * @param fromUri Source file URI
     * @param path Path of the downloaded file
     * @param parentIntent Intent to be used as parent for the broadcast
     */
    private void sendSuccess(String fromUri, String path, Intent parentIntent) {
        final Intent successBroadcast = new Intent();
        successBroadcast.setAction(DOWNLOADED);
        successBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null)
            successBroadcast.putExtras(parentIntent.getExtras());
        successBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        successBroadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(successBroadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel applies when either timestamp is missing (0) or the cancel is not
                    // older than the running request. This keeps a stale cancel for an earlier
                    // request of the same URI from stopping a newer one. For example, with a
                    // running timestamp of 1000, a cancel stamped 900 is ignored, while 1000 or
                    // 1200 applies.
                    final boolean timestampOK = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                    // A cancel with no URI stops whatever is running. An empty URI never matches.
                    // Otherwise the URI must equal the running download's URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                        cancelled = true;
                        if (progress != null)
                            progress.cancelled = true;
                        // Reports the running download's URI, not the one carried by the cancel
                        // intent.
                        sendCancelled(this.fromUri, intent);
                    }
                    // A cancel is no download: it is not queued for onHandleIntent.
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
