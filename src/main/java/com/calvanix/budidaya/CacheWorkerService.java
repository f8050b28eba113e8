/*
 * Provides the plumbing shared by the cache workers: an optional foreground notification at
 * creation, a cancel flag that onDestroy raises and subclasses poll, and helpers that build and
 * send replies.
 */
package com.calvanix.budidaya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts. Requests run one at a time off the main
 * thread, the service stops itself when none is left, and answers go out as local broadcasts
 * that carry the request's extras. A request still running when the service is destroyed answers
 * CANCELLED.
 */
abstract class CacheWorkerService extends IntentService {
    private final boolean foreground;
    /**
     * Written on the main thread in onDestroy and read by the worker thread in onHandleIntent,
     * which is why it is volatile.
     */
    volatile boolean cancelled;

    /**
     * foreground: the service is started with startForegroundService, so it enters the
     * foreground as Android requires.
     */
    CacheWorkerService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only services built with foreground true post the sync notification, all of them under
        // the same notification id.
        if (foreground) {
            startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so a running onHandleIntent sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }

    final Intent reply(Intent request, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras lets a receiver match the answer to its request, for
        // example by FILENAME or FROM_URI.
        broadcast.putExtras(request);
        return broadcast;
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
