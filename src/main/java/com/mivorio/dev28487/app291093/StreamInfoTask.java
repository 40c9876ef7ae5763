/*
 * A background task that fetches 7.html next to a stream URL, strips its tags and parses the seven
 * fields into TrackMetadata. doInBackground returns either that metadata or a negative error code.
 * onPostExecute turns an error into onError followed by an empty onResult, so the listener always
 * gets exactly one onResult.
 */
package com.mivorio.dev28487.app291093;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, 7.html beside the stream: seven comma-separated fields,
 * CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and
 * SONGTITLE (which may hold commas).
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** A page read that is no status page: the server has none. */
    static final int ERROR_NOT_A_STATUS_PAGE = -1;
    /** The page could not be read this time. */
    static final int ERROR_UNREACHABLE = -2;
    /** An HTTP error, or no text (the server streams audio instead): the server has none. */
    static final int ERROR_NO_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    /** Receives the status, or an error for the stream's URL followed by TrackMetadata.empty(). */
    public interface DownloadListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * This is set in doInBackground and read in onPostExecute, where it names the failing stream
     * in onError.
     */
    private String url;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first argument is used, and 7.html resolves against it: a stream at path
        // /live/stream gives /live/7.html.
        url = uris[0];
        String text;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Status servers answer the page only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                String type = connection.getContentType();
                // A non-text reply is never read, so an audio stream served in place of the page
                // is not consumed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
                    return ERROR_NO_STATUS_PAGE;
                }
                try (InputStream in = connection.getInputStream()) {
                    text = Playlist.readAll(in);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any IOException, a timeout included, counts as unreachable rather than as a missing
            // page.
            return ERROR_UNREACHABLE;
        }
        // Tags are removed before splitting, and the limit of 7 keeps commas of SONGTITLE in the
        // last field, e.g. "5,1,9,100,4,128,Artist, Song" gives fields[6] "Artist, Song".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ERROR_NOT_A_STATUS_PAGE;
        }
        try {
            return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A field that is not an integer means the page is not a status page.
            return ERROR_NOT_A_STATUS_PAGE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof TrackMetadata) {
            listener.onResult((TrackMetadata) result);
        } else {
            // The Integer cast holds because doInBackground returns only TrackMetadata or an error
            // code.
            listener.onError(url, (Integer) result);
            listener.onResult(TrackMetadata.empty());
        }
    }
}
