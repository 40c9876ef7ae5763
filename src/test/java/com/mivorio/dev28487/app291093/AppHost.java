/*
 * Runs the whole app under Robolectric as a single test. A local RadioServer serves radio content,
 * the launcher activity is opened, and then the taps named in the tap system property are
 * replayed. Each screen reached has its visible texts printed and is saved as a PNG under target/,
 * numbered from screen-0. A static Host, shared with open, runs the services the app has started
 * after every launch and tap.
 */
package com.mivorio.dev28487.app291093;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: runs the app in its host, Robolectric (mvn test -Dtest=AppHost [-Dtap=TEXT,...]).
 * Starts the stand-in radio server (stubs/), gives Robolectric's media player its media, plays the
 * system's part (Host: binding and started services), launches the manifest's MAIN/LAUNCHER activity, prints the texts on screen, saves a PNG of the
 * window under target/, then taps each view named by its text and shows what opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppHost {
    private static Host host;

    @Test
    public void start() throws Exception {
        RadioServer server = RadioServer.start();
        // Robolectric's player plays every source for three minutes after 200 ms of preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 200));
        // Each class listed in activity_000_classes gets its own path prefix from its lower-cased
        // simple name, so com.x.Radio40401 gives /radio40401/. Under that prefix the server holds
        // two streams, a 4096-byte file and a station list naming both streams.
        for (String className : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            String base = "/" + className.substring(className.lastIndexOf('.') + 1).toLowerCase() + "/";
            server.addStream(base + "live", "Live now, with the news at noon", 17, 100, 128);
            server.addFile(base + "morning.mp3", new byte[4096]);
            server.addStream(base + "jazz", "Jazz all night");
            server.addStationList(base + "stations.pls", base + "jazz", base + "live");
        }
        host = new Host();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first screen is saved as screen-0. Later steps count up from 1 whether or not a new
        // activity opened.
        Activity activity = open(launch, "screen-0");
        String taps = System.getProperty("tap", "");
        int step = 1;
        // An empty property means no taps. Otherwise the texts are split on commas and trimmed,
        // and the run stops at the first text that no view shows.
        for (String text : taps.isEmpty() ? new String[0] : taps.split(",")) {
            View view = find(activity.getWindow().getDecorView(), text.trim());
            if (view == null) {
                System.out.println("[host] no view shows \"" + text + "\"");
                break;
            }
            System.out.println("[host] tap \"" + text + "\"");
            // A text view often sits inside a clickable row, so the tap goes to the nearest
            // clickable ancestor. If none is found, the top view is clicked anyway.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            // Started services are run both before and after the idle, so work started by the
            // click and work posted during the two seconds both complete.
            host.run();
            // Two seconds pass, as they would for a person looking at the screen.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            host.run();
            // Only a started activity counts as moving to a new screen; otherwise the same
            // activity is printed again to show what changed.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                activity = open(started, "screen-" + step++);
            } else {
                print(activity, "screen-" + step++);
            }
        }
    }

    /**
     * An intent naming a class that cannot be loaded is reported together with its title extra,
     * and null is returned.
     */
    private static Activity open(Intent intent, String name) throws Exception {
        String className = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(className).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] opens " + className + " (not in the build yet), title extra: "
                    + intent.getStringExtra(Intent.EXTRA_TITLE));
            return null;
        }
        // setup drives the activity through create, start, resume and visible, so the window has a
        // laid-out decor view to print and draw.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        System.out.println("[host] opens " + className);
        print(activity, name);
        return activity;
    }

    private static void print(Activity activity, String name) throws IOException {
        if (activity == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Both sizes are at least 1, because createBitmap rejects a zero width or height, which a
        // view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] saved " + png.getPath());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree, and empty texts
        // are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares characters with any CharSequence, so styled text matches as well.
        // The search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
