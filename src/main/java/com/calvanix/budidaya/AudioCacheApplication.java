/*
 * Saves the application Context in a static field when the process starts, for code that has no
 * Context of its own.
 */
package com.calvanix.budidaya;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application Context for code that is not handed one (NetworkChecker, AudioCacheMap).
 */
public class AudioCacheApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process; the field stays null until this line runs.
        context = getApplicationContext();
    }
}
