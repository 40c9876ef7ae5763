/*
 * Holds a screen's ordered tracks with a current index and the shuffle and repeat modes that steer
 * previous and next, along with descriptive fields that are carried along unchanged.
 * PlaylistBuilder gathers tracks from parallel resource arrays and fetches and parses station list
 * files into live stream entries. Its build copies everything into a new Playlist whose first
 * track is current. PlaylistLoader writes a Playlist to a private app file as JSON with a save
 * time and reads it back into a fresh Playlist. Both helpers keep a volatile state that another
 * thread can set to cancelled.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A screen's list of tracks, with its current position and its shuffle and repeat modes. */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AddMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * One shared generator for all playlists, used only to pick shuffle steps.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String author, description, imageUrl, link, category, album, subtitle, iconName, largeIconName,
            dataPath, cachePath, source, extras;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. build sets it to 0 when there are tracks, and setCurrentIndex
     * stores any value unchecked, so the getters guard with isValidIndex.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including -1, returns null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tries identity first and then AudioItem.isSameAs, and returns the first match, so a
            // later duplicate is never found.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1; otherwise the match is exact,
            // case-sensitive string equality.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Back one track; from the first, to the last only when repeating all tracks. */
    public boolean previous() {
        // From index 0, or from -1, the index only moves when repeating all tracks: with 5 tracks
        // it wraps to 4. Otherwise nothing changes and false comes back.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * On one track. At a track's end (AUTOMATIC) repeating one track stays on it; shuffling picks
     * another track at random; past the last, back to the first only when repeating all tracks.
     */
    public boolean next(AdvanceMode mode) {
        // An empty list never moves, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // At a track's end with one-track repeat, the index stays put and the result only says
            // whether a track is current; a MANUAL advance skips this and moves on.
            return isValidIndex(currentIndex);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws one of size-1 values and shifts draws at or above the current index up by one,
            // so the current track is never picked again. With 4 tracks and current 2, draws 0, 1
            // and 2 give 0, 1 and 3. Shuffle never reaches an end, so the repeat mode does not
            // apply here.
            int index = RANDOM.nextInt(items.size() - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
            return true;
        }
        // Sequential order: from -1 this moves to 0. At the last track, repeat-all wraps to 0;
        // otherwise false comes back with the index unchanged.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same screen's list, loaded or expanded copies alike. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same, even if their tracks are identical.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** True when some entry is a station list, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        int files = resources.getStringArray(trackFilesResId).length;
        // Checks only positions that also have a file entry: with 3 files and 5 types, types 0 to
        // 2 are checked.
        for (int i = 0; i < files && i < types.length; i++) {
            if (AudioItem.Source.parse(types[i]).isStationList()) {
                return true;
            }
        }
        return false;
    }

    public static void checkState() {
    }

    /** Builds a playlist from the four track arrays, expanding station lists into their streams. */
    public static class PlaylistBuilder {
        /**
         * Moves from PENDING to RUNNING on the first add or build, and to DONE after build.
         * CANCELLED is final because setRunning and build never overwrite it.
         */
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String title;
        public String name;
        public AddMode addMode = AddMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, description, imageUrl, link, category, album, subtitle, iconName, largeIconName,
                dataPath, cachePath, source, extras;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile BuildState state = BuildState.PENDING;

        /**
         * Leaves id and title null unless they are set directly, so isSamePlaylist matches the
         * result with no other playlist.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setRunning();
            // The arrays are parallel by index and files sets the count; a shorter titles,
            // descriptions or types array gives null for the missing entries. A cancel stops the
            // loop before the next track and keeps those already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                AudioItem.Source type = AudioItem.Source.parse(i < trackTypes.length ? trackTypes[i] : null);
                if (type.isStationList()) {
                    // Station lists are fetched over the network on the calling thread, so on
                    // Android addTracks must not run on the main thread when any are present.
                    addStations(files[i], title, description);
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /** Fetches a .m3u or .pls station list and adds each stream it names as a live stream. */
        private void addStations(String uri, String title, String description) {
            String text;
            try {
                text = fetch(uri);
            } catch (IOException e) {
                // A failed fetch adds nothing for this entry and is not reported; the remaining
                // entries still load.
                return;
            }
            List<String> urls = new ArrayList<>();
            List<String> names = new ArrayList<>();
            String pendingName = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // An M3U line such as "#EXTINF:-1,Name" sets the name for the next URL line, and
                // the comma must come after at least one character.
                if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    pendingName = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.matches("(?i)File\\d+=.*")) {
                    urls.add(line.substring(line.indexOf('=') + 1).trim());
                    names.add(null);
                } else if (line.matches("(?i)Title\\d+=.*") && !names.isEmpty()) {
                    names.set(names.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("[A-Za-z]+\\d*=.*")) {
                    urls.add(line);
                    names.add(pendingName);
                    pendingName = null;
                }
            }
            for (int i = 0; i < urls.size() && !isCancelled(); i++) {
                // An entry with no name, or an empty one, falls back to the title of the station
                // list itself.
                String name = names.get(i) != null && !names.get(i).isEmpty() ? names.get(i) : title;
                items.add(new AudioItem(urls.get(i), name, description, AudioItem.Source.LIVE_STREAM));
            }
        }

        private static String fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                // Any status other than 200, 204 included, becomes an IOException, which
                // addStations turns into no tracks.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            setRunning();
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = name;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.album = album;
            playlist.subtitle = subtitle;
            playlist.iconName = iconName;
            playlist.largeIconName = largeIconName;
            playlist.dataPath = dataPath;
            playlist.cachePath = cachePath;
            playlist.source = source;
            playlist.extras = extras;
            // Copies into the new playlist's own list, so adding to the builder afterwards does
            // not change a built playlist; the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            // A cancelled build still returns a playlist with whatever was gathered; only
            // isCancelled tells the two cases apart.
            if (!isCancelled()) {
                state = BuildState.DONE;
            }
            return playlist;
        }

        private void setRunning() {
            if (!isCancelled()) {
                state = BuildState.RUNNING;
            }
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /** Keeps a playlist as JSON in the app's files, with the time it was saved. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED during load; load checks it
         * after parsing and then discards the result.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one is a FileNotFoundException, a malformed one FAILED. */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                text = readAll(in);
            }
            Playlist loaded;
            long savedAt;
            try {
                JSONObject json = new JSONObject(text);
                // timestamp, both modes, items, each item's source and currentIndex are required.
                // A missing key throws JSONException and an unknown enum name
                // IllegalArgumentException, and both end in FAILED with nothing replaced.
                savedAt = json.getLong("timestamp");
                loaded = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                if (state != LoadState.CANCELLED) {
                    state = LoadState.FAILED;
                }
                return;
            }
            // Checked after the parse, so a cancel that arrived during the read or the parse still
            // discards the result.
            if (state == LoadState.CANCELLED) {
                return;
            }
            // Assigned only on success, so a failed or cancelled load keeps the previous playlist
            // and timestamp.
            timestamp = savedAt;
            playlist = loaded;
            state = LoadState.DONE;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            String text;
            try {
                // The time is taken before the JSON is built and is kept even if building or
                // writing then fails.
                timestamp = System.currentTimeMillis();
                text = toJson(playlist).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of this name and keeps the file to this app.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are left out, and
         * fromJson's null fallbacks read them back as null.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("author", playlist.author).put("description", playlist.description)
                    .put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("category", playlist.category)
                    .put("album", playlist.album).put("subtitle", playlist.subtitle).put("iconName", playlist.iconName)
                    .put("largeIconName", playlist.largeIconName).put("dataPath", playlist.dataPath)
                    .put("cachePath", playlist.cachePath).put("source", playlist.source).put("extras", playlist.extras)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("source", item.source.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // A null fallback makes absent optional keys come back as null rather than an empty
            // string.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.album = json.optString("album", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.iconName = json.optString("iconName", null);
            playlist.largeIconName = json.optString("largeIconName", null);
            playlist.dataPath = json.optString("dataPath", null);
            playlist.cachePath = json.optString("cachePath", null);
            playlist.source = json.optString("source", null);
            playlist.extras = json.optString("extras", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.Source.valueOf(item.getString("source")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                playlist.items.add(audioItem);
            }
            // Restored as saved, without checking it against the number of items.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }

    /**
     * Reads the stream to its end into memory and decodes it as UTF-8; the stream is not closed
     * here, so closing it is up to the caller.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
