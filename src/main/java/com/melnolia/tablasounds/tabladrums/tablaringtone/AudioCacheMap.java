/*
 * Keeps per-uri download state in an access-ordered LinkedHashMap guarded by the map's own
 * monitor, so reads as well as writes count as use when choosing what to evict. Setters create
 * entries on demand through track, and eviction removes the entry and deletes its file on a
 * background task. Status changes go to statusListener outside the lock, and deletion results go
 * to deleteListener on the main thread. writeTo and readFrom store the entries as a JSON array,
 * least recently used first.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by uri. Holds at most capacity entries: adding one more
 * drops the least recently used entry and deletes its downloaded file.
 */
public class AudioCacheMap {

    /**
     * With capacity 0 every put makes size 1, which is more than 0, so the new entry is evicted at
     * once; this map never keeps an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder downloads land in, shared by every map. AudioCacheService sets it to a folder in
     * the app's own storage when it is created.
     */
    static String directory = "";

    public interface DeleteResultListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    AudioCacheController.StatusListener statusListener;
    DeleteResultListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // Deletes the evicted entry's file before the entry leaves the map; an entry with
                // an empty fileName has no path, so nothing is deleted.
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    private void deleteFile(final String uri, String fileName) {
        final String path = pathOf(fileName);
        if (path.length() > 0 && new File(path).exists()) {
            // The result arrives later on the main thread, after the entry is already gone from
            // the map.
            new FileDeleteTask((boolean success) -> {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(uri, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * A new entry may push the map past capacity and evict the least recently used one; for an
     * existing entry, the get only moves it to most recent.
     */
    private CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        track(uri).cached = cached;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(uri);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the lock is released, and setting the same status twice reports
        // it only once.
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        track(uri).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new status.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is a new CacheItem each time and is never added to the map, so writes to it
        // change nothing.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A new name for the uri's file, keeping the extension of the uri's last path segment.
     */
    public String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Example: a uri whose last segment is beat.mp3 has its last dot at index 4 and yields a
        // random UUID followed by .mp3; a segment with no dot, or no segment at all, yields the
        // UUID alone.
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + (dot >= 0 ? segment.substring(dot) : "");
    }

    public synchronized void setFileName(String uri, String fileName) {
        track(uri).fileName = fileName;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public String getFilePath(String uri) {
        return pathOf(getFileName(uri));
    }

    /**
     * The folder plus the name; "" when there is no name.
     */
    private static String pathOf(String fileName) {
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Copies in the other map's entries; they replace entries for the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                // putAll goes through put, so capacity still applies and overflow evicts entries
                // and deletes their files; the copied CacheItem objects are then shared by both
                // maps.
                items.putAll(other.items);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not change the access order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("uri", entry.getKey()).put("fileName", item.fileName)
                    .put("cached", item.cached).put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    synchronized void readFrom(File file) throws IOException, JSONException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            // An unknown status name throws IllegalArgumentException and a missing key throws
            // JSONException; entries read before the failure stay in the map.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            // Putting the entries in file order rebuilds the recency order that writeTo saved. A
            // file with more entries than capacity evicts its earliest ones and deletes their
            // files.
            items.put(object.getString("uri"), item);
        }
    }
}
