/*
 * Keeps a cache entry per URL in a HashMap, guarded by the map's own monitor, and stores the
 * entries as a versioned binary stream. Readers get copies of entries. Writers go through change,
 * which creates an entry on first use, and then notify the status listener. read and write are a
 * pair: write emits the version, a count, and then for each entry the key, path, pinned flag,
 * state name and progress; read expects exactly that order.
 */
package com.mivorio.dev28487.app291093;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** The audio cache's entries by track URL; safe to use from any thread. */
public class AudioCacheMap {
    /**
     * read rejects a stream whose leading int differs from this value, so changing the record
     * layout calls for a new value here.
     */
    private static final int FORMAT_VERSION = 1;

    /** Told when the map deletes a cached file. */
    public interface CacheMapListener {
        void onDeleteResult(String key, String path, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where cached audio files go; set by AudioCacheService. */
    static volatile String directory = "";

    /**
     * Both listeners are public, unsynchronized fields. notifyChanged copies statusListener into a
     * local first, so clearing the field concurrently cannot make it call null.
     */
    public CacheMapListener mapListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        mapListener = listener;
    }

    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The copy keeps callers from changing an entry without going through the setters and
        // their notification.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** The stored path of a key; given a cached file's path instead, that file's full path. */
    public synchronized String getPath(String key) {
        // Lookup order: a known key returns its stored path, even an empty one. Otherwise a null,
        // empty or URL-like key gives an empty string, an absolute path is returned as is, and a
        // relative name resolves inside the directory. Example: with directory /d/c, the key
        // a1.mp3 gives /d/c/a1.mp3.
        if (containsItem(key)) {
            return items.get(key).path;
        }
        if (key == null || key.isEmpty() || key.contains("://")) {
            return "";
        }
        return new File(key).isAbsolute() ? key : new File(getDirectory(), key).getPath();
    }

    public synchronized boolean isCached(String key) {
        // Only a pinned entry counts as cached; a DOWNLOADED state alone is not enough.
        // AudioService.cachedFile relies on this.
        return containsItem(key) && items.get(key).pinned;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // change holds the lock only while it runs. The listener is called afterwards, outside
        // this map's lock.
        change(key).state = state;
        notifyChanged(key);
    }

    public void setFlag(String key, boolean flag) {
        change(key).pinned = flag;
        notifyChanged(key);
    }

    public void setPath(String key, String path) {
        // Null is stored as an empty path, because write's writeUTF would throw on a null string.
        change(key).path = path != null ? path : "";
        notifyChanged(key);
    }

    public void setProgress(String key, int progress) {
        change(key).progress = progress;
        notifyChanged(key);
    }

    /**
     * Creating a default entry here means every setter also adds its key to the map.
     */
    private synchronized CacheItem change(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // getState takes the lock again and reports the state of a copy made at that moment.
            listener.onStatusChanged(key, getState(key));
        }
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the cache directory for the key: a digest of it, with the URL's extension. */
    public String createPath(String key) {
        String name;
        try {
            // The name is the SHA-1 of the UTF-8 key printed as an unsigned BigInteger in hex.
            // Leading zero digits are dropped, so a name can be shorter than 40 characters. If the
            // digest is unavailable, the hex of String.hashCode is used instead.
            name = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8"))).toString(16);
        } catch (NoSuchAlgorithmException | IOException e) {
            name = Integer.toHexString(key.hashCode());
        }
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if (dot >= 0 && last.length() - dot <= 5) {
            name += last.substring(dot);
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Copies every entry of other into this map; other wins on the same key. */
    public void mergeFrom(AudioCacheMap other) {
        // A null map or this map itself merges nothing.
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. Two maps merging into each other at once therefore never hold both locks.
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Entries are copied one by one, so the two maps never share a mutable CacheItem.
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /** Reads entries written by write; a download cut short by a restart is queued again. */
    synchronized void read(InputStream stream) throws IOException {
        // Read entries are added on top of what the map already holds, and a key in the stream
        // replaces the one in memory. An unknown state name makes valueOf throw, and entries read
        // before that point stay in the map.
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            items.put(key, item);
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        // The count comes before the records so read knows how many follow. writeUTF throws when a
        // key or path encodes to more than 65535 bytes.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().pinned);
            out.writeUTF(entry.getValue().state.name());
            out.writeInt(entry.getValue().progress);
        }
        // The stream is only flushed; closing it is left to the caller, who owns it.
        out.flush();
    }
}
