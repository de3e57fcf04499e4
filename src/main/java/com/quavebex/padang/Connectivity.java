/*
 * Reports whether the device currently has a connected active network, using the static context
 * that must be set before the first call.
 */
package com.quavebex.padang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. context is set by AudioCacheService.onCreate.
 */
public final class Connectivity {
    static Context context;

    private Connectivity() {
    }

    public static boolean isConnected() {
        // Throws NullPointerException if called before context is set.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, info is null and the result is false.
        return info != null && info.isConnected();
    }
}
