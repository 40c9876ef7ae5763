/*
 * Performs HTTP GET downloads in three steps. connect opens the connection, applies timeouts and
 * headers, and turns an error status into an IOException. isUnacceptableContentType then lets the
 * caller reject the response by media type. download streams the body to disk and disconnects the
 * connection whatever the outcome, so each connection serves one download. Through the
 * ProgressListener, the caller sets the buffer size, learns the total length and can stop the
 * transfer after any chunk.
 */
package com.mivorio.dev28487.app291093;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Plain HTTP GET downloads for FileDownloader. */
final class HttpDownloader {
    /** Follows a download; returning true from onProgress stops it. */
    interface ProgressListener {
        /**
         * Called after each chunk with the running byte total, for example 8192 and then 16384 for
         * two full 8 KiB reads.
         */
        boolean onProgress(long progressBytes);

        /**
         * Receives the Content-Length, which HttpURLConnection reports as -1 when the server sends
         * none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * The value sizes the byte array that download reads into.
         */
        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /** Opens a GET; an HTTP error status is an IOException. */
    static HttpURLConnection connect(String url, String acceptHeader, Map<String, String> headers,
                                     int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are followed, so the status checked below belongs to the final response.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // getResponseCode sends the request and reads the status. For 4xx and 5xx the connection
        // is closed before throwing, so the caller has nothing to clean up.
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Keeps only the media type, trimmed and lowercased, so "Audio/MPEG; charset=x" becomes
        // "audio/mpeg", which is then compared with each listed type lowercased. A missing header
        // never counts as unacceptable.
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : types) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** Writes the body to a temporary file that becomes `to` only once it is complete. */
    static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        listener.setTotalBytes(connection.getContentLength());
        // The body goes to a ".part" file next to the target, so the target path only ever holds a
        // whole file.
        File partial = new File(to.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[listener.getBufferSize()];
            long done = 0;
            // Set only once both streams are open; if opening fails it stays false and finally
            // removes any partial file.
            complete = true;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                // A true from the listener ends the loop without an exception and marks the
                // download incomplete, so the partial file is deleted and nothing is renamed.
                if (listener.onProgress(done)) {
                    complete = false;
                    break;
                }
            }
        } catch (IOException e) {
            complete = false;
            throw e;
        } finally {
            connection.disconnect();
            if (!complete) {
                partial.delete();
            }
        }
        // The rename comes after try-with-resources has closed the output, so every byte is
        // flushed; if the rename fails, the partial file is removed and an IOException reports it.
        if (complete && !partial.renameTo(to)) {
            partial.delete();
            throw new IOException("Unable to write " + to);
        }
    }
}
