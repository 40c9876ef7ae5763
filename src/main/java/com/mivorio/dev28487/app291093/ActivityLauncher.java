/*
 * Starts an activity of this app by class name, passing the title on as Intent.EXTRA_TITLE.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.content.Intent;

/** Starts a screen by its class name, handing on the title it was listed under. */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void launch(Context context, String className, String title) {
        // setClassName takes the package from the context, so className must name an activity
        // declared in this app.
        Intent intent = new Intent().setClassName(context, className);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        context.startActivity(intent);
    }
}
