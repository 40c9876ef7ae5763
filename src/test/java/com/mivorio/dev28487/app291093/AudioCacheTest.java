/*
 * Tests AudioCacheService through the calls and intents the screens use, with a local RadioServer
 * serving the audio. Each test starts with a fresh service switched to audio_cache.dat, a receiver
 * that records the cache's local broadcasts by short name, and a list of the play intents the
 * cache fired. Robolectric records started services instead of running them, so runStartedServices
 * does that work: it builds each started IntentService and handles its intent, and it stores
 * AudioService intents instead of running them. tearDown destroys every service, stops the server
 * and registers null for audio_cache.dat, so the next test reads the file again.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio cache, driven as the screens drive it: bound calls and its DOWNLOAD and DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix shared by every action and extra name the tests build.
     */
    private static final String P = "com.mivorio.dev28487.app291093.";
    private static final byte[] MORNING = "ID3 morning show bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> plays = new ArrayList<>();
    private RadioServer server;
    private final List<org.robolectric.android.controller.ServiceController<AudioCacheService>> services = new ArrayList<>();
    private AudioCacheService cache;
    private String morning;

    @Before
    public void setUp() throws Exception {
        server = RadioServer.start();
        server.addFile("/radio40401/morning.mp3", MORNING);
        morning = server.url("/radio40401/morning.mp3");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Listing CATEGORY_DEFAULT lets broadcasts that carry that category still match the
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are stored without their prefix. For example, an ERROR broadcast with
                // the message "Unacceptable content-type." is stored as "ERROR:Unacceptable
                // content-type.", which is the form the assertions check.
                String name = intent.getAction().substring((P + "AudioCache.broadcast.").length());
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                broadcasts.add(message != null ? name + ":" + message : name);
            }
        }, filter);
        cache = startCache();
    }

    private AudioCacheService startCache() throws Exception {
        // Every controller is kept so tearDown can destroy it, including the one started again
        // after a simulated restart.
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService service = services.get(services.size() - 1).get();
        // Started services run right away, so whatever switchFile set going has finished before
        // the test begins.
        service.switchFile("audio_cache.dat");
        runStartedServices();
        return service;
    }

    @After
    public void tearDown() {
        for (org.robolectric.android.controller.ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        server.stop();
        // Registering null for this file keeps one test's entries out of the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Runs what the cache started, as the system would, until nothing more is started. */
    private void runStartedServices() throws Exception {
        // Each of up to 50 rounds takes one started intent. When nothing is waiting, the round
        // idles the main looper, waits 20 ms for background work and idles again. It returns only
        // when all three checks find nothing, and the cap stops a chain of services that keep
        // starting others from looping forever.
        for (int round = 0; round < 50; round++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(app).getNextStartedService();
                if (started == null) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    started = shadowOf(app).getNextStartedService();
                    if (started == null) {
                        return;
                    }
                }
            }
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // Play intents are kept for the assertions instead of being run, so no playback
            // starts.
            if (type == AudioService.class) {
                plays.add(started);
            } else {
                // create followed by handleIntent runs onHandleIntent on this thread, so the work
                // is finished before the next round.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            }
            // Idling after each service delivers the broadcasts and main-thread callbacks it
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PendingIntent playIntent(int index) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
        // FLAG_IMMUTABLE lets the cache send the intent but not change the track index it carries.
        return PendingIntent.getService(app, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void aDownloadIsKeptSavedAndLoadedBack() throws Exception {
        // startDownload is expected to accept the URL. The following round runs the downloader and
        // the cache's follow-up work until nothing more is started.
        assertTrue(cache.startDownload(morning));
        runStartedServices();

        assertTrue(broadcasts.contains("DOWNLOADED"));
        CacheItem item = cache.getItem(morning);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertArrayEquals(MORNING, Files.readAllBytes(new File(cache.getItemPath(item.path)).toPath()));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: the registry is empty and the file is read back.
        services.remove(0).destroy();
        // Destroying the first service and running what it started stands in for the process
        // ending. With null registered for the file, startCache has to read audio_cache.dat back,
        // which the LOADED broadcast and the unchanged path confirm.
        runStartedServices();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = startCache();
        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(morning).state);
        assertEquals(item.path, restarted.getItem(morning).path);
    }

    @Test
    public void thePlayerPlaysTheCachedCopyInsteadOfTheStream() throws Exception {
        // A 10 s source with no preparation delay lets playback begin on the first idle.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10_000, 0));
        cache.startDownload(morning);
        runStartedServices();
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(new Playlist.PlaylistBuilder(app).addTracks(new String[]{morning}, new String[]{"Morning show"},
                new String[]{""}, new String[]{"1"}).build());

        // Track 0 is the URL just cached. The assertions expect the player to use the local copy,
        // so isStreaming must be false.
        player.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlaySendsItsPlayIntentAlsoForACachedTrack() throws Exception {
        // A DOWNLOAD with AUTOPLAY is expected to fire the given play intent once the file is
        // ready. The intent is recorded rather than run, so its track index of 2 can be checked.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", morning)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent(2)), 0, 1);
        runStartedServices();
        assertEquals(1, plays.size());
        assertEquals(2, plays.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));

        // Asking again for a URL that is already cached must still fire the new play intent, with
        // index 3, alongside ALREADY_IN_CACHE.
        assertTrue(cache.download(morning, false, true, playIntent(3)));
        runStartedServices();
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals(2, plays.size());
        assertEquals(3, plays.get(1).getIntExtra(P + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void aRunningDownloadCanBeCancelledAndLeavesNoFile() throws Exception {
        server.addStream("/radio40401/live", "Live", 1, 10, 8);
        final String live = server.url("/radio40401/live");
        assertTrue(cache.startDownload(live));
        // The downloader runs on its own thread here rather than through runStartedServices, so
        // the cancel can arrive while it is busy. The loop waits up to 2 s (100 × 20 ms) for
        // progress to appear.
        final Intent request = shadowOf(app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        for (int i = 0; i < 100 && downloader.progress == null; i++) {
            Thread.sleep(20);
        }
        cache.cancelDownload(live);
        // The cancel request the cache started is delivered to the same running downloader
        // instance through onStartCommand, and join then waits at most 10 s for the worker to end.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join(10000);
        runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(live).state);
        // Neither the final file nor its .part file may remain after the cancel.
        assertFalse(new File(cache.getItem(live).path).exists());
        assertFalse(new File(cache.getItem(live).path + ".part").exists());
    }

    @Test
    public void aDeleteIntentRemovesTheCachedFile() throws Exception {
        cache.startDownload(morning);
        runStartedServices();
        File file = new File(cache.getItem(morning).path);
        assertTrue(file.exists());

        // The deletion is only complete once DELETED has been broadcast, so started services are
        // run until it arrives, at most 50 times. The item stays known afterwards, unpinned and
        // back to READY.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", morning), 0, 2);
        for (int i = 0; i < 50 && !broadcasts.contains("DELETED"); i++) {
            runStartedServices();
        }

        assertFalse(file.exists());
        assertFalse(cache.getItem(morning).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(morning).state);
    }

    @Test
    public void preloadMergesAnOldScreenCacheFileOnceAndDeletesIt() throws Exception {
        // Writes an old per-screen cache file in the AudioCacheMap format so that preload has
        // something to merge.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://localhost:8000/radio40401/old.mp3", CacheItem.CacheState.DOWNLOADED);
        try (FileOutputStream out = app.openFileOutput("Radio40401_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }

        cache.preload("Radio40401_cache.dat");
        // preload's work is done in started services, which are run until the old file disappears,
        // for 50 rounds at most.
        for (int i = 0; i < 50 && app.getFileStreamPath("Radio40401_cache.dat").exists(); i++) {
            runStartedServices();
        }

        assertTrue(cache.hasItem("http://localhost:8000/radio40401/old.mp3"));
        assertFalse(app.getFileStreamPath("Radio40401_cache.dat").exists());
        // The assertion expects a flag for this file name in the service's preferences, which,
        // going by the test's name, keeps the file from being merged a second time.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Radio40401_cache.dat", false));
    }

    @Test
    public void aPageInsteadOfAudioIsAnError() throws Exception {
        // The assertions expect an HTML page served in place of audio to end in ERROR with the
        // content-type message and to leave no file.
        server.addFile("/radio40401/moved.html", "<html>moved</html>".getBytes());
        String page = server.url("/radio40401/moved.html");
        cache.startDownload(page);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertTrue(broadcasts.contains("ERROR:Unacceptable content-type."));
        assertFalse(new File(cache.getItem(page).path).exists());
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheFileChangedCanBeAskedForAgain() throws Exception {
        String missing = server.url("/radio40401/missing.mp3");
        assertTrue(cache.startDownload(missing));
        // The downloader's intent is taken before the cache switches files, so the failed download
        // reports back after the switch. A second request for the same URL must then start a new
        // FileDownloader rather than find the URL still busy.
        Intent request = shadowOf(app).getNextStartedService();
        cache.switchFile("other_cache.dat");
        runStartedServices();
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        runStartedServices();

        assertTrue(cache.startDownload(missing));
        Intent again = shadowOf(app).getNextStartedService();
        assertTrue("a new download starts", again != null && again.getComponent().getClassName().equals(FileDownloader.class.getName()));
        // Registers null for the second file, which tearDown does not clear.
        AudioCacheService.registerCacheMap("other_cache.dat", null);
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedAfterwards() throws Exception {
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        cache.setItemState(morning, CacheItem.CacheState.QUEUED);
        cache.onStartCommand(save, 0, 1);
        Intent saver = shadowOf(app).getNextStartedService();
        // The second change lands after the save was requested but before the saver runs. The next
        // SAVE_CACHE must then start another AudioCacheSaver, or that change would never be
        // written.
        Thread.sleep(5);
        cache.setItemState(morning, CacheItem.CacheState.NONE);
        Robolectric.buildIntentService(AudioCacheSaver.class, saver).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        cache.onStartCommand(save, 0, 2);
        Intent next = shadowOf(app).getNextStartedService();
        assertTrue(next != null && next.getComponent().getClassName().equals(AudioCacheSaver.class.getName()));
    }
}
