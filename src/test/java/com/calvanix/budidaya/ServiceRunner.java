/*
 * Stands in for Android's service lifecycle under Robolectric, which only records start requests.
 * The constructor registers a local receiver that records AudioCache broadcasts, and `received`
 * filters that record by action suffix. `startServices` turns each recorded start request into a
 * created and started service instance. `settle` repeats main-looper idling, new starts and
 * destruction of self-stopped services until nothing has happened for 300 ms.
 */
package com.calvanix.budidaya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Does Android's part for the services that the app starts, which Robolectric only records: each
 * started intent goes to a new instance of its service, and a service that stopped itself is
 * destroyed. It keeps every AudioCache broadcast that a client receives.
 */
final class ServiceRunner {
    static final String BROADCAST = "com.calvanix.budidaya.AudioCache.broadcast.";
    final List<Intent> broadcasts = new ArrayList<>();
    final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    ServiceRunner() {
        IntentFilter filter = new IntentFilter();
        // Only these action suffixes are recorded; broadcasts with any other action never reach
        // the list.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Scans every recorded broadcast and keeps arrival order, so `received("ERROR")` returns just
     * the intents whose action is BROADCAST plus "ERROR", or an empty list if there were none.
     */
    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Hands each service intent started since the last call to its service.
     */
    void startServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService())!=null) {
            // The class comes from the intent's explicit component, so an intent with no component
            // cannot be handled here.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every intent gets its own new instance, so each one receives start id 1.
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
    }

    /**
     * Runs the started services, the broadcasts and the background deletes until all is quiet.
     */
    void settle() throws Exception {
        // The test fails after 30 s overall, while settling requires 300 ms with no pending work
        // and no running service.
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            assertTrue("the services did not settle", System.currentTimeMillis() < deadline);
            ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
            // Measured before idling, so work that this pass runs still counts as activity.
            boolean busy = !mainLooper.isIdle() || !running.isEmpty();
            mainLooper.idle();
            startServices();
            for (Iterator<ServiceController<? extends Service>> i = running.iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> controller = i.next();
                // Only services that called stopSelf are destroyed; one that never stops keeps
                // `running` non-empty and makes settle fail at the deadline.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    i.remove();
                }
            }
            if (busy || !running.isEmpty()) {
                quietSince = System.currentTimeMillis();
            }
            // The pause gives background threads time to post their results to the main looper.
            Thread.sleep(10);
        }
    }
}
