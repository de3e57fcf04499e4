/*
 * Holds the cache index for one cache file as an access-ordered LinkedHashMap from uri to
 * CacheItem. Every public read and write is synchronized on the map. Setters go through itemFor,
 * so they may add an entry and thereby evict and delete the least recently used file. Status
 * setters notify statusListener while still holding the lock. write and read persist the entries
 * in recency order, so a save followed by a load restores which entry is evicted next.
 */
package com.quavebex.padang;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track uri to CacheItem, at most capacity entries. One more evicts the least recently used entry
 * and deletes its file. Setters create the entry they name.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }

    // The "no map" placeholder
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The app's own folder for cached audio, set by AudioCacheService.onCreate
    static String directory = "";

    /**
     * Called inside the synchronized setters, so it runs on the caller's thread while this map's
     * lock is held.
     */
    AudioCacheApi.Callback statusListener;
    EvictionListener evictionListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // Access order, so the eldest entry is the least recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, the third distinct uri brings size to 3,
                // and the entry least recently read or written is dropped.
                if (size() <= capacity) return false;
                String path = pathOf(eldest.getValue());
                File f = new File(path);
                // An entry with no path, or whose file is already gone, counts as a successful
                // eviction. The entry is removed even when delete fails; only the listener hears
                // of the failure.
                boolean success = path.length() == 0 || !f.exists() || f.delete();
                if (AudioCacheMap.this.evictionListener != null) {
                    AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    // A ready item lies at path; until then its path is the one its download goes to.
    private static String pathOf(CacheItem item) {
        return item.path.length() > 0 ? item.path : item.tempPath;
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        // A lookup that misses creates and stores an empty item. That put can evict another entry
        // and delete its file.
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.ready;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so changing it does not alter the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? pathOf(item) : "";
    }

    public String getDirectory() {
        return directory;
    }

    public String getDirectoryFor(String uri) {
        String path = getPath(uri);
        // Uses the parent folder of the item's path; for an unknown uri, or one with no path yet,
        // it falls back to the shared directory.
        return path.length() > 0 ? new File(path).getParent() : directory;
    }

    // The file name keeps the uri's last segment, after a hash of the whole uri that keeps
    // tracks of the same name apart.
    public String tempPathFor(String uri) {
        // Example: for a uri ending in "/music/song.mp3" the name is the hex hash, then
        // "_song.mp3". A uri with no path segment gets the hex hash alone.
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name = name + "_" + segment;
        }
        return new File(directory, name).getPath();
    }

    public synchronized void setTempPath(String uri, String path) {
        itemFor(uri).tempPath = path;
    }

    public synchronized void setState(String uri, CacheItem.CacheStatus status) {
        itemFor(uri).status = status;
        statusChanged(uri, status);
    }

    public synchronized void setSizeState(String uri, int size, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(uri);
        item.size = size;
        item.status = status;
        statusChanged(uri, status);
    }

    public synchronized void setSize(String uri, int size) {
        itemFor(uri).size = size;
    }

    // A ready item's file lies at its temp path, which becomes its path.
    public synchronized void setReady(String uri, boolean ready) {
        CacheItem item = itemFor(uri);
        item.ready = ready;
        // Marking ready only moves the path forward. A false value, or an empty tempPath, leaves
        // the earlier path in place.
        if (ready && item.tempPath.length() > 0) {
            item.path = item.tempPath;
        }
    }

    // Copies of the other map's entries replace those with the same uri.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map and then the other. Each put counts as a use and may evict, so merging
        // more entries than the capacity deletes the files of the oldest ones. No status callbacks
        // are made.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.path = from.path;
                item.tempPath = from.tempPath;
                item.size = from.size;
                item.ready = from.ready;
                item.status = from.status;
                items.put(entry.getKey(), item);
            }
        }
    }

    // The index file's format, shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater:
    // the count, then each entry from the least recently used on.
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Iterating entrySet does not count as access, so writing leaves the recency order as it
        // was.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.tempPath);
            out.writeInt(item.size);
            out.writeBoolean(item.ready);
            // Statuses are stored by constant name, so renaming or removing a CacheStatus constant
            // makes older files unreadable.
            out.writeUTF(item.status.name());
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries already in this map are kept, and keys read from the file replace them. A zero
        // or negative count reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.tempPath = in.readUTF();
            item.size = in.readInt();
            item.ready = in.readBoolean();
            // A name with no matching constant makes valueOf throw IllegalArgumentException, not
            // IOException.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            items.put(key, item);
        }
    }
}
