/*
 * Handles one save request on the worker thread. It looks up the registered map and writes it to
 * the app-private file of the same name, unless the service is being destroyed, then broadcasts
 * the result with the request's extras.
 */
package com.calvanix.budidaya;

import android.content.Intent;

/**
 * Writes the map registered under FILENAME to that file: SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheWorkerService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR remains the result when no map is registered or when the write throws.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map!=null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        send(reply(request, "com.calvanix.budidaya.AudioCacheSaver.broadcast." + result));
    }
}
