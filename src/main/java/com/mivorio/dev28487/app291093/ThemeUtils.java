package com.mivorio.dev28487.app291093;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

/** Theme look-ups shared by the dashboard and the screens. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The theme a manifest activity runs with (the app's theme when it names none). */
    static Resources.Theme getClassTheme(Context context, String className) {
        int themeRes = context.getApplicationInfo().theme;
        try {
            int activityTheme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            if (activityTheme != 0) {
                themeRes = activityTheme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not in the manifest: the app's theme stands.
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** Resource id an attribute of the theme points at, 0 when it is not set. */
    static int resolveThemeAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
