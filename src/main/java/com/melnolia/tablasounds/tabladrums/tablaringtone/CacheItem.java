/*
 * A plain mutable record whose fields AudioCacheMap reads and writes under its own lock; the
 * defaults describe a uri that was never downloaded.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

/**
 * One tracked entry of an AudioCacheMap: the downloaded file's name, whether it is cached, and
 * the state of its download.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * An empty name makes AudioCacheMap's path for the entry empty.
     */
    public String fileName = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * What an untracked uri reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
