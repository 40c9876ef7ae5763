/*
 * Reads colours and resource ids out of Android themes for the dashboard and the screens.
 * obtainTheme copies the context's theme, layers an overlay style on top and reads colorPrimary
 * from the result. getTextColor picks black or white for a colour, and getAccentColor blends that
 * colour with the text colour. getClassTheme builds a fresh theme for a manifest activity without
 * starting it, and resolveThemeAttribute reads an attribute from any theme; resolveAttr uses it on
 * the context's own theme. No state is kept between calls.
 */
package com.mivorio.dev28487.app291093;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme look-ups shared by the dashboard and the screens. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Resource id an attribute of the context's theme points at, 0 when it is not set. */
    static int resolveAttr(Context context, int attr) {
        return resolveThemeAttribute(context.getTheme(), attr);
    }

    /** The primary colour of the context's theme with the overlay themeRes applied. */
    static int obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // The copy leaves the context's own theme untouched, and applyStyle with force true lets
        // the overlay's values replace the copied ones.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and data holds the final colour rather
        // than a reference to it.
        theme.resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** White or black, whichever reads better on the colour. */
    static int getTextColor(int themeColor) {
        // Weighted brightness in the range 0 to 1. For example, pure red (255,0,0) gives 0.299, so
        // the text is white, while yellow (255,255,0) gives 0.886, so the text is black.
        double luminance = (0.299 * Color.red(themeColor) + 0.587 * Color.green(themeColor) + 0.114 * Color.blue(themeColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Half way between the theme colour and the text colour. */
    static int getAccentColor(int themeColor, int textColor) {
        // Each channel is averaged with integer division, so blue (0,0,255) with white text gives
        // (127,127,255). Color.rgb makes the result fully opaque whatever alpha the inputs had.
        return Color.rgb((Color.red(themeColor) + Color.red(textColor)) / 2,
                (Color.green(themeColor) + Color.green(textColor)) / 2,
                (Color.blue(themeColor) + Color.blue(textColor)) / 2);
    }

    /** The theme a manifest activity runs with (the app's theme when it names none). */
    static Resources.Theme getClassTheme(Context context, String className) {
        // Starting from the application's theme gives an activity that is not in the manifest, or
        // that names no theme, a theme all the same.
        int themeRes = context.getApplicationInfo().theme;
        try {
            // A zero theme resource means the activity entry names none, so the application theme
            // is kept.
            int activityTheme = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            if (activityTheme != 0) {
                themeRes = activityTheme;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not in the manifest: the app's theme stands.
        }
        // This is a blank theme rather than a copy of the context's theme, so only the chosen
        // style's values are present.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** Resource id an attribute of the theme points at, 0 when it is not set. */
    static int resolveThemeAttribute(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // Only the resource id is returned, and resolveRefs true makes it the id of the resource
        // at the end of any chain of references.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
}
