/*
 * Records a finished download in a map file that need not be the current one. It updates the
 * registered map if there is one, or else the map read from disk, or a new empty map. It then
 * writes that whole map back to the file and broadcasts the outcome.
 */
package com.calvanix.budidaya;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map file AUDIO_CACHE_FILENAME, and in its
 * map if one is registered: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.calvanix.budidaya.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.calvanix.budidaya.extra.KEY");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // When no map is registered and the file is missing, the update starts from an empty
            // map instead of failing.
            if (map==null) {
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Because these setters act on the registered map when there is one, its users see
                // the change right away; setPath also deletes any older existing file the item
                // pointed to.
                map.setCached(key, true);
                map.setPath(key, request.getStringExtra("com.calvanix.budidaya.extra.PATH"));
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            }
        } catch (Exception e) {
        }
        send(reply(request, "com.calvanix.budidaya.AudioCacheUpdater.broadcast." + result));
    }
}
