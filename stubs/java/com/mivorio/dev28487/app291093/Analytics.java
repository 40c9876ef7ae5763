/*
 * Stand-in for the analytics service, which is not rebuilt here: each event goes to the log.
 */
package com.mivorio.dev28487.app291093;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logAction(String category, String action, String detail) {
        Log.i(TAG, category + " / " + action + (detail != null ? " / " + detail : ""));
    }
}
