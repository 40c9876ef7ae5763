/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and leaves the
 * container empty; it only logs what it was asked to do.
 */
package com.mivorio.dev28487.app291093;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        Log.i(TAG, "no banner for " + activity.getClass().getSimpleName());
    }

    public static void reset() {
        Log.i(TAG, "reset");
    }
}
