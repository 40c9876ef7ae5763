/*
 * Stand-in for the internet radio and file servers that the screens' track arrays name: one small
 * HTTP server on localhost (port 8000 unless -Dradio.server.port says otherwise), started by the
 * tests and by the host class. It answers from what it is given: a live stream's audio (silence
 * at its bitrate, for a few seconds a request) and its status page (7.html beside it, from its
 * title and listener counts), station lists (.m3u / .pls) listing the streams added to them, and
 * audio files as the bytes they were given.
 */
package com.mivorio.dev28487.app291093;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class RadioServer {
    /** How long one request to a live stream is served before the server ends it. */
    private static final int STREAM_SECONDS = 5;

    private static final class Stream {
        final String title;
        final int maxListeners;
        final int bitrate;
        int listeners;
        int peakListeners;

        Stream(String title, int listeners, int maxListeners, int bitrate) {
            this.title = title;
            this.maxListeners = maxListeners;
            this.bitrate = bitrate;
            this.listeners = listeners;
            this.peakListeners = listeners;
        }
    }

    private final HttpServer server;
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final Map<String, List<String>> stationLists = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "RadioServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static RadioServer start() throws IOException {
        return new RadioServer(Integer.getInteger("radio.server.port", 8000));
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A live stream at path, announced under title. */
    public void addStream(String path, String title) {
        addStream(path, title, 0, 32, 128);
    }

    /** A live stream at path with its listener counts and bitrate (kbit/s). */
    public synchronized void addStream(String path, String title, int listeners, int maxListeners, int bitrate) {
        streams.put(path, new Stream(title, listeners, maxListeners, bitrate));
    }

    /** The stream at path now has this many listeners; the peak keeps the highest. */
    public synchronized void setListeners(String path, int listeners) {
        Stream stream = streams.get(path);
        stream.listeners = listeners;
        stream.peakListeners = Math.max(stream.peakListeners, listeners);
    }

    /** A station list at path (.m3u or .pls) naming the streams at streamPaths. */
    public synchronized void addStationList(String path, String... streamPaths) {
        stationLists.put(path, Arrays.asList(streamPaths));
    }

    /** A file at path: audio, or a page when its name ends in .html. */
    public synchronized void addFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Stream stream;
        synchronized (this) {
            stream = streams.get(path);
        }
        if (stream != null) {
            stream(exchange, stream);
        } else {
            answer(exchange, path);
        }
    }

    /** Silence at the stream's bitrate, a tenth of a second at a time. */
    private static void stream(HttpExchange exchange, Stream stream) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        // Zero bytes carry no MP3 frame sync, so unlike a real stream, a decoder finds no audio in
        // them. At 128 kbit/s each tenth is 128*1000/8/10 = 1600 bytes, and a bitrate of 0 still
        // writes 1 byte.
        byte[] tenth = new byte[Math.max(1, stream.bitrate * 1000 / 8 / 10)];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < STREAM_SECONDS * 10; i++) {
                out.write(tenth);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException | IOException e) {
            // The listener left.
        }
    }

    private synchronized void answer(HttpExchange exchange, String path) throws IOException {
        List<String> list = stationLists.get(path);
        Stream status = path.endsWith("/7.html") ? streamIn(path.substring(0, path.length() - "7.html".length())) : null;
        if (list != null) {
            // Both kinds of list are sent as audio/x-scpls, the PLS type, while a server usually
            // sends M3U as audio/x-mpegurl.
            send(exchange, 200, "audio/x-scpls", (path.endsWith(".pls") ? pls(list) : m3u(list)).getBytes("UTF-8"));
        } else if (status != null) {
            // The seven fields are current listeners, status, peak, max, unique listeners, bitrate
            // and title. This stub always reports status 1 and copies current into unique, where a
            // real server counts unique listeners itself.
            String page = "<html><body>" + status.listeners + ",1," + status.peakListeners + "," + status.maxListeners
                    + "," + status.listeners + "," + status.bitrate + "," + status.title + "</body></html>";
            send(exchange, 200, "text/html", page.getBytes("UTF-8"));
        } else if (files.containsKey(path)) {
            send(exchange, 200, path.endsWith(".html") ? "text/html" : "audio/mpeg", files.get(path));
        } else {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        }
    }

    /** The stream served in the folder dir, which its status page describes. */
    private Stream streamIn(String dir) {
        for (Map.Entry<String, Stream> entry : streams.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(dir) && path.indexOf('/', dir.length()) < 0) {
                return entry.getValue();
            }
        }
        return null;
    }

    private String m3u(List<String> paths) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (String path : paths) {
            text.append("#EXTINF:-1,").append(streams.get(path).title).append('\n').append(url(path)).append('\n');
        }
        return text.toString();
    }

    private String pls(List<String> paths) {
        StringBuilder text = new StringBuilder("[playlist]\n");
        for (int i = 0; i < paths.size(); i++) {
            text.append("File").append(i + 1).append('=').append(url(paths.get(i))).append('\n');
            text.append("Title").append(i + 1).append('=').append(streams.get(paths.get(i)).title).append('\n');
        }
        return text.append("NumberOfEntries=").append(paths.size()).append("\nVersion=2\n").toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
