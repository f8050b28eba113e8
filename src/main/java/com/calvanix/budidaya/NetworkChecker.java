/*
 * Reports whether the active network is connected, using the stored application Context so callers
 * need no Context of their own.
 */
package com.calvanix.budidaya;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AudioCacheApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network counts as unavailable.
        return info!=null && info.isConnected();
    }
}
