/*
 * Drives each screen's PlaylistManager IntentService with the same action intents a screen sends:
 * LOAD, EXPAND, SAVE and CANCEL. It then checks three things: the local broadcasts sent back, the
 * status stored in shared preferences, and the static current playlist. The inner Manager class
 * derives one screen's class name, action and broadcast prefix, and file name from the screen
 * name. It registers a receiver that collects that manager's broadcasts into the shared received
 * list. A local RadioServer started before each test serves the stream and station-list addresses
 * that expansion fetches.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers' actions, driven by the intents a screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras are keyed under one prefix that does not include the screen name, so every manager
     * reads the same extra names.
     */
    private static final String EXTRA = "com.mivorio.dev28487.app291093.PlaylistManager.extra.";
    /**
     * Broadcast suffixes the receiver listens for. Each one is appended to the manager's prefix
     * plus "broadcast.".
     */
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver registered through Manager and cleared before each run. It holds
     * only the broadcasts of the latest run.
     */
    private final List<Intent> received = new ArrayList<>();
    private RadioServer server;

    @Before
    public void startServer() throws Exception {
        server = RadioServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** One manager as its screen reaches it: "com.mivorio.dev28487.app291093.RadioNNNNN.PlaylistManager." */
    private final class Manager {
        final String screen;
        final Class<? extends IntentService> type;
        final String prefix;
        final String fileName;

        Manager(String screen) throws Exception {
            this.screen = screen;
            // For "Radio40401" this loads
            // com.mivorio.dev28487.app291093.Radio40401_PlaylistManager. The prefix is
            // "com.mivorio.dev28487.app291093.Radio40401.PlaylistManager.", and the file is
            // "Radio40401_playlist.json".
            this.type = Class.forName("com.mivorio.dev28487.app291093." + screen + "_PlaylistManager").asSubclass(IntentService.class);
            this.prefix = "com.mivorio.dev28487.app291093." + screen + ".PlaylistManager.";
            this.fileName = screen + "_playlist.json";
            received.clear();
            IntentFilter filter = new IntentFilter();
            for (String broadcast : BROADCASTS) {
                filter.addAction(prefix + "broadcast." + broadcast);
            }
            // An intent filter only matches when all of the intent's categories are in the filter,
            // so adding the default category lets broadcasts carrying it through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }

        Intent intent(String action) {
            // Explicit intent naming the action as prefix plus "action." plus the verb, for
            // example "...Radio40401.PlaylistManager.action.LOAD".
            return new Intent(prefix + "action." + action, null, app, type);
        }

        /** Runs one intent through a new service instance; returns the broadcasts it sent. */
        List<String> run(Intent intent) {
            // Clearing first keeps broadcasts from an earlier run out of the returned names.
            received.clear();
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
            controller.handleIntent().destroy();
            // Local broadcasts are posted to the main thread, so the main looper must be idled
            // before received holds them.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> names = new ArrayList<>();
            for (Intent broadcast : received) {
                // Strips the prefix and "broadcast.", turning
                // "...PlaylistManager.broadcast.PLAYLIST_SAVED" into "PLAYLIST_SAVED".
                names.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
            }
            return names;
        }

        /**
         * Loads the screen's file, which counts as too old once its age exceeds maxAgeMillis.
         */
        List<String> load(long maxAgeMillis) {
            return run(intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        }

        List<String> expandAndSave() throws Exception {
            // EXPAND works on the current playlist, so an empty playlist carrying the screen's
            // full id is installed as current first.
            Playlist skeleton = new Playlist.PlaylistBuilder(app).build();
            skeleton.id = "com.mivorio.dev28487.app291093." + screen;
            setCurrent(skeleton);
            // Track arrays are looked up by name, for example "Radio40401_track_files" and
            // "Radio40401_track_titles".
            String res = screen + "_track_";
            return run(intent("EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", array(res + "files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array(res + "titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(res + "descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(res + "types"))
                    .putExtra(EXTRA + "FILENAME", fileName)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }

        PlaylistStatus status() {
            // Preferences are named by the prefix without its trailing dot. If no status has been
            // stored, getString returns null and valueOf throws a NullPointerException.
            String name = app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
            return PlaylistStatus.valueOf(name);
        }

        Playlist current() throws Exception {
            // Reads the manager's static getter, found by its shape rather than its name.
            return (Playlist) staticMethod(Playlist.class).invoke(null);
        }

        void setCurrent(Playlist playlist) throws Exception {
            staticMethod(void.class, Playlist.class).invoke(null, playlist);
        }

        /**
         * Returns the first declared static method whose return type and parameter types match
         * exactly. The getter is found as Playlist with no parameters and the setter as void
         * taking a Playlist. If no method matches, an AssertionError fails the test.
         */
        private Method staticMethod(Class<?> returns, Class<?>... parameters) {
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                        && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            throw new AssertionError("no static playlist accessor in " + type);
        }

        private int array(String name) {
            // getIdentifier returns 0 when the array does not exist.
            return app.getResources().getIdentifier(name, "array", app.getPackageName());
        }
    }

    private void serveStations(String screen) {
        // For "Radio40401" the base is "/radio40401/". The two streams are served under it, and
        // "stations.pls" lists both of them.
        String base = "/" + screen.toLowerCase() + "/";
        server.addStream(base + "jazz", "Jazz all night");
        server.addStream(base + "news", "News on the hour");
        server.addStationList(base + "stations.pls", base + "jazz", base + "news");
    }

    @Test
    public void loadExpandSaveAndCancelThroughTheScreensIntents() throws Exception {
        Manager manager = new Manager("Radio40401");
        serveStations("Radio40401");

        // No file exists yet, so the load fails with NOT_FOUND. 24 * 60 * 60 * 1000 is one day in
        // milliseconds.
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED"), manager.load(24 * 60 * 60 * 1000));
        assertEquals(PlaylistStatus.NOT_FOUND, manager.status());

        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.expandAndSave());
        assertEquals(PlaylistStatus.SAVED, manager.status());
        Playlist expanded = manager.current();
        // Five entries: the two streams from the station list and the three other track entries.
        assertEquals(5, expanded.size());
        assertEquals("Jazz all night", expanded.getItem(0).title);
        assertEquals(server.url("/radio40401/news"), expanded.getUri(1));
        assertTrue(expanded.getItem(1).source.isLiveStream());
        assertEquals("jingle.wav", expanded.getUri(4));
        assertTrue(expanded.getItem(4).isAsset());

        // Clearing the current playlist makes the next load read the saved file instead of reusing
        // memory.
        manager.setCurrent(null);
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), manager.load(24 * 60 * 60 * 1000));
        assertEquals(PlaylistStatus.FRESH, manager.status());
        Playlist loaded = manager.current();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.size(), loaded.size());
        assertTrue(loaded.getItem(2).isSameAs(expanded.getItem(2)));

        // After 5 ms the file is older than the 1 ms limit, so the same file is reported STALE and
        // not loaded.
        Thread.sleep(5);
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED"), manager.load(1));
        assertEquals(PlaylistStatus.STALE, manager.status());

        loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(java.util.Arrays.asList("PLAYLIST_SAVED"), manager.run(manager.intent("SAVE").putExtra(EXTRA + "FILENAME", manager.fileName)));
        manager.load(0);
        // The repeat mode set on the loaded playlist before SAVE is found again after reloading
        // from the file.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, manager.current().repeatMode);

        Intent load = manager.intent("LOAD").putExtra(EXTRA + "FILENAME", manager.fileName);
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.type, load).create();
        // CANCEL is delivered through onStartCommand before the queued LOAD is handled. The load
        // therefore sees the cancel and ends as CANCELLED_LOADING with an ERROR broadcast first.
        controller.get().onStartCommand(manager.intent("CANCEL"), 0, 1);
        received.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
        assertEquals(manager.prefix + "broadcast.ERROR", received.get(0).getAction());
    }

    @Test
    public void aStationListThatCannotBeFetchedAddsNoStreams() throws Exception {
        // No streams are served here, so fetching the station list fails during expansion.
        Manager manager = new Manager("Radio40401");
        List<String> sent = manager.expandAndSave();
        assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent);
        // Without the station list only the three other entries remain.
        assertEquals(3, manager.current().size());
    }

    @Test
    public void everyOtherManagerExpandsSavesAndLoadsBack() throws Exception {
        // Same round trip as the first test for every other screen's manager. The screen name is
        // used as the failure message.
        for (String screen : new String[]{"Radio40405", "Radio40406", "Radio40407", "Radio40408", "Radio40409",
                "Radio40410", "Radio40411", "Radio40412", "Radio40415", "Radio40418", "Radio41584"}) {
            Manager manager = new Manager(screen);
            serveStations(screen);
            assertTrue(screen, manager.expandAndSave().contains("PLAYLIST_SAVED"));
            assertEquals(screen, PlaylistStatus.SAVED, manager.status());
            manager.setCurrent(null);
            assertEquals(screen, java.util.Arrays.asList("PLAYLIST_LOADED"), manager.load(24 * 60 * 60 * 1000));
            assertEquals(screen, PlaylistStatus.FRESH, manager.status());
            assertEquals(screen, 5, manager.current().size());
            assertEquals(screen, "News on the hour", manager.current().getItem(1).title);
        }
    }

    private static final String[] SCREENS = {"Radio40401", "Radio40405", "Radio40406", "Radio40407", "Radio40408",
            "Radio40409", "Radio40410", "Radio40411", "Radio40412", "Radio40415", "Radio40418", "Radio41584"};

    @Test
    public void aMalformedFileIsNotLoadedAndEndsTheLoadingAsAnError() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // The file holds text that cannot be parsed, so loading it must fail even with a max
            // age of 0.
            try (FileOutputStream out = app.openFileOutput(manager.fileName, Context.MODE_PRIVATE)) {
                out.write("{not json".getBytes("UTF-8"));
            }
            assertEquals(screen, java.util.Arrays.asList("PLAYLIST_NOT_LOADED"), manager.load(0));
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, manager.status());
            // A failed parse leaves the file in place.
            assertTrue(new File(app.getFilesDir(), manager.fileName).exists());
        }
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // The playlist is built from an id and a null title, with no tracks.
            manager.setCurrent(new Playlist.PlaylistBuilder("com.mivorio.dev28487.app291093." + screen, null).build());
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager.type,
                    manager.intent("EXPAND").putExtra(EXTRA + "FILENAME", "")).create();
            // As with loading, CANCEL reaches the service before the EXPAND intent is handled.
            // Exactly one broadcast must follow, and the status must be CANCELLED_EXPANDING.
            controller.get().onStartCommand(manager.intent("CANCEL"), 0, 1);
            received.clear();
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, 1, received.size());
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, manager.status());
        }
    }
}
