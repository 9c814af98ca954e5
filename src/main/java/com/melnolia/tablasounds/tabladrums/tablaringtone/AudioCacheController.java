/*
 * Declares what a bound client may ask of the cache service: queueing and starting downloads,
 * deleting a cached file, and reading or setting a uri's name, status, progress and keep flag.
 * Every per-uri method takes the uri string as its key, and most match AudioCacheMap methods of
 * the same name.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls it only when a status really changes, and only after releasing the map's
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    /**
     * The listener told of every status change in the current cache; null stops it.
     */
    void setStatusListener(StatusListener listener);

    boolean requestDownload(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    void setKeep(String uri, boolean keep);

    void setProgress(String uri, int progress);

    void setStatus(String uri, CacheItem.Status status);

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

    String getFilePath(String uri);

    String getFileName(String uri);
}
