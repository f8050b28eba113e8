/*
 * Holds the mutable fields for one uri, with defaults of READY, not cached, an empty path and zero
 * progress.
 */
package com.calvanix.budidaya;

/**
 * What the cache map keeps for one uri. Fields are volatile, since a saver's background thread
 * reads them while the service changes them.
 */
public class CacheItem {
    public enum Status {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public volatile Status status = Status.READY;
    public volatile boolean cached;
    public volatile String path = "";
    public volatile int progress;

    /**
     * Returns a new object on every call, never a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
