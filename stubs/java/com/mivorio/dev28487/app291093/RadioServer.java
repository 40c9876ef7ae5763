/*
 * Stand-in for the internet radio and file servers that the screens' track arrays name: one small
 * HTTP server on localhost (port 8000 unless -Dradio.server.port says otherwise), started by the
 * tests and by the host class. It answers from what it is given: station lists (.m3u / .pls)
 * list the streams added to them, and audio files are served as the bytes they were given.
 */
package com.mivorio.dev28487.app291093;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RadioServer {
    private final HttpServer server;
    private final Map<String, String> streamTitles = new LinkedHashMap<>();
    private final Map<String, List<String>> stationLists = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    private RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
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
    public synchronized void addStream(String path, String title) {
        streamTitles.put(path, title);
    }

    /** A station list at path (.m3u or .pls) naming the streams at streamPaths. */
    public synchronized void addStationList(String path, String... streamPaths) {
        stationLists.put(path, java.util.Arrays.asList(streamPaths));
    }

    /** An audio file at path. */
    public synchronized void addFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        List<String> list = stationLists.get(path);
        if (list != null) {
            send(exchange, 200, path.endsWith(".pls") ? pls(list) : m3u(list));
        } else if (files.containsKey(path)) {
            send(exchange, 200, files.get(path));
        } else {
            send(exchange, 404, "not found: " + path);
        }
    }

    private String m3u(List<String> streams) {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        for (String stream : streams) {
            text.append("#EXTINF:-1,").append(streamTitles.get(stream)).append('\n').append(url(stream)).append('\n');
        }
        return text.toString();
    }

    private String pls(List<String> streams) {
        StringBuilder text = new StringBuilder("[playlist]\n");
        List<String> all = new ArrayList<>(streams);
        for (int i = 0; i < all.size(); i++) {
            text.append("File").append(i + 1).append('=').append(url(all.get(i))).append('\n');
            text.append("Title").append(i + 1).append('=').append(streamTitles.get(all.get(i))).append('\n');
        }
        return text.append("NumberOfEntries=").append(all.size()).append("\nVersion=2\n").toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, body.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
