/*
 * Declares the callback that a cache map calls each time it sets an item's status.
 */
package com.calvanix.budidaya;

/**
 * Listeners for changes in the audio cache.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
