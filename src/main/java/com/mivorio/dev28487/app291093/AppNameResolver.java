/*
 * Gives the app's display name, taken from the manifest label.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;

/** The app's name, as the share and now-playing texts give it. */
public final class AppNameResolver {
    private AppNameResolver() {
    }

    /** The string resource of the app's name. */
    static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * A positive id reads that string resource. With no resource id the label is loaded through
     * the package manager instead.
     */
    static String getAppName(Context context, int id) {
        return id > 0 ? context.getString(id) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
