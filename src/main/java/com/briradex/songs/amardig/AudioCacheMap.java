/*
 * Keeps every cached track's path, size, completion flag and status in one map, and defines the
 * only layout of the cache's private file. The loader, saver and updater call load and save around
 * it, and the service combines maps with mergeFrom. Every setter goes through item(), so writing
 * to an unknown key creates its entry and may push out the least recently used one.
 */
package com.briradex.songs.amardig;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached items by key (the track's address), least recently used first. Past its capacity the
 * least recently used item goes and its file is deleted. Methods are synchronized, because the
 * loader, saver and updater reach a registered map from their worker threads.
 */
public class AudioCacheMap {
    /**
     * Hears that an evicted item's file was deleted, or could not be.
     */
    public interface Listener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is evicted by that same put, so nothing ever stays in this map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Package-visible and not final, so code in this package can attach them after construction;
     * both are called while the map's lock is held.
     */
    Listener deleteListener;
    AudioCache.Listener statusListener;

    // Access order: every get or put makes its entry the most recently used.
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Size grows only when a key is new, so replacing an entry never evicts. Example:
                // with capacity 3 and keys A, B, C used in that order, adding D evicts A and
                // deletes A's file.
                if (size() > capacity) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                    return true;
                }
                return false;
            }
        };

    public AudioCacheMap(int capacity, Listener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // deleteFile(key, path)
    //     Delete the file of an evicted item, if it has one, and tell the delete listener.
    private void deleteFile(String key, String path) {
        File file = new File(path);
        // An empty path means no file was assigned. A missing file is skipped as well, so the
        // listener only hears of files that existed.
        if (path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(key, path, success);
            }
        }
    }

    // item(key)
    //     The item for the key, added if there is none.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so unlike getItem this leaves the order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    // getItem(key)
    //     The item for the key, or an empty item if there is none.
    public synchronized CacheItem getItem(String key) {
        // The empty item returned for a missing key is not stored, so reads never add entries, and
        // changing that item's fields changes nothing in the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    // getFileName(key)
    //     The name of the item's file, without its directory.
    public synchronized String getFileName(String key) {
        // Only the last path element is kept: /data/cache/audio/morning-1.mp3 gives morning-1.mp3.
        return new File(getItem(key).path).getName();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).complete;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).complete = complete;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Both fields change under one lock, so the status listener already sees the new size.
     */
    public synchronized void setSizeAndState(String key, int size, CacheItem.Status status) {
        item(key).size = size;
        setStatus(key, status);
    }

    // mergeFrom(other)
    //     Add the other map's items, replacing this map's items of the same keys.
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. The same CacheItem objects end up in both maps, and each
        // put may evict this map's least recently used items and delete their files.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    // getDirectory()
    //     The directory the cached files go in, inside the app's cache directory.
    public String getDirectory() {
        // Reads the context from ConnectivityUtils.context, so that must be set before any path is
        // built.
        return new File(ConnectivityUtils.context.getCacheDir(), "audio").getPath();
    }

    // newPath(key)
    //     Create a new empty file in the cache directory, named after the last segment of the key
    //     (e.g. "morning.mp3", then "morning-1.mp3"), and return its path. The directory must
    //     exist.
    public String newPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base      = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot)    : "";
        File file = new File(getDirectory(), name);
        try {
            // createNewFile is atomic, so two downloads never get the same file.
            for (int n = 1; !file.createNewFile(); n++) {
                file = new File(getDirectory(), base + "-" + n + extension);
            }
        } catch (IOException e) {
            // If an IOException is thrown, the last tried path is still returned, whether or not a
            // file was created there.
            e.printStackTrace();
        }
        return file.getPath();
    }

    // load(context, filename)
    //     Add the items saved in the app's private file filename.
    public synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            // The layout is the same one save writes: an int count, then for each item its key,
            // path, size and completion flag. Items are put in file order, so the last one read
            // becomes the most recently used, an existing key is overwritten and moved last, and
            // past capacity the earliest items are evicted as they are read.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.path     = in.readUTF();
                item.size     = in.readInt();
                item.complete = in.readBoolean();
            }
        } finally {
            in.close();
        }
    }

    // save(context, filename)
    //     Write the items, least recently used first, to the app's private file filename. The
    //     statuses are not saved: loaded items are READY.
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out =
            new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, which
            // ends the save with an IOException.
            out.writeInt(items.size());
            // Iterating does not count as an access, so saving keeps the order, and load rebuilds
            // it exactly.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeInt(entry.getValue().size);
                out.writeBoolean(entry.getValue().complete);
            }
        } finally {
            out.close();
        }
    }
}
