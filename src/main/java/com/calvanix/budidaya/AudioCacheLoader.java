/*
 * Handles one load request on the worker thread. It parses the named map file from app-private
 * storage, registers the map unless the service was destroyed in the meantime, and broadcasts the
 * outcome with the request's extras.
 */
package com.calvanix.budidaya;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the map file FILENAME into a new map registered under that name: LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR. MERGE_AND_DELETE travels back on the answer.
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.calvanix.budidaya.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            // Checked after the read, so a map parsed while the service was being destroyed is
            // never registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // Every path, including any failure, ends in exactly one reply broadcast.
        send(reply(request, "com.calvanix.budidaya.AudioCacheLoader.broadcast." + result));
    }
}
