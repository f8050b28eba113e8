/*
 * Drives the service from system properties and prints what happened. After the initial file
 * switch and after each action, runner.settle gives the started worker services their turn before
 * the next intent is sent. Because of this, the printed broadcasts follow the order of the
 * requests.
 */
package com.calvanix.budidaya;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs AudioCacheService as Android would, for a person to try (see README.md); the plain test
 * run leaves it out. It binds the service, makes -Dcache.file current, sends each -Dactions entry
 * (DOWNLOAD=uri, DELETE=uri, SAVE_CACHE=file, LOAD_CACHE=file) and lets the started services work,
 * then prints every AudioCache broadcast and the item of each uri.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent());
        AudioCacheService service = binder.getService();
        service.setCurrentFile(System.getProperty("cache.file", "audio_cache"), false);
        runner.settle();

        Set<String> uris = new LinkedHashSet<>();
        // Entries are separated by whitespace, for example -Dactions="DOWNLOAD=uri1 SAVE_CACHE=x".
        for (String action : System.getProperty("actions", "").trim().split("\\s+")) {
            // The limit of 2 keeps any further "=" inside the value, such as one in a query
            // string, in parts[1].
            String[] parts = action.split("=", 2);
            // SAVE_CACHE and LOAD_CACHE carry a file name; every other action carries a uri, which
            // is also reported at the end.
            boolean isFile = parts[0].endsWith("_CACHE");
            if (!isFile) {
                uris.add(parts[1]);
            }
            // Called directly, as the system would after startService; every action uses flags 0
            // and start id 1.
            service.onStartCommand(new Intent("com.calvanix.budidaya.AudioCache.action." + parts[0])
                    .putExtra("com.calvanix.budidaya.extra." + (isFile ? "FILENAME" : "FROM_URI"), parts[1]), 0, 1);
            runner.settle();
        }

        for (Intent broadcast : runner.broadcasts) {
            // Drops the shared action prefix, so each line starts with the short name, for example
            // DOWNLOADED.
            StringBuilder line = new StringBuilder(broadcast.getAction().substring(ServiceRunner.BROADCAST.length()));
            Bundle extras = broadcast.getExtras();
            for (String key : extras.keySet()) {
                // Each extra key is shortened to the part after its last dot.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        for (String uri : uris) {
            CacheItem item = service.getItem(uri);
            // A missing or empty path gives a length of 0.
            System.out.println(uri + " status=" + item.status + " path=" + item.path + " cached=" + item.cached
                    + " bytes=" + new File(item.path).length());
        }
    }
}
