/*
 * Static checks on whether external storage is mounted and whether a network is connected.
 * isOnline needs init to have run and reports false until then.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the cache may be used and downloads may start; init once with a Context. */
public final class NetworkState {
    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so a static reference does not
        // hold an activity in memory.
        NetworkState.context = context.getApplicationContext();
    }

    /** The cache may be used: the storage that holds it is there. */
    static boolean isStorageReady() {
        // Needs no context, so it answers even before init.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network is connected, so downloads may start. */
    static boolean isOnline() {
        if (context == null) {
            return false;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return network != null && network.isConnected();
    }

    static boolean isAvailable() {
        return isOnline();
    }
}
