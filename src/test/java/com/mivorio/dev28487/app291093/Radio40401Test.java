/*
 * Exercises the Radio40401 screen end to end through a ScreenDriver. The driver opens the screen
 * and owns the RadioServer and the Host whose services the screen binds. The tests cover the
 * player controls, list refresh and reload, the shuffle and repeat modes, sharing, track info
 * dialogs, the download cache, rotation and up navigation. The helper methods only forward to the
 * driver. tearDown closes the driver and clears the manager's static current playlist, so each
 * test starts from the list file and server rather than a playlist left in memory.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

/** Radio40401's jobs, run from the dashboard as a person would. */
@RunWith(RobolectricTestRunner.class)
public class Radio40401Test {
    /**
     * The file the screen's playlist manager saves to and loads from.
     */
    private static final String LIST = "Radio40401_playlist.json";

    private ScreenDriver<Radio40401> driver;
    private Radio40401 screen;
    private RadioServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40401.class);
        server = driver.server;
        host = driver.host;
    }

    @After
    public void tearDown() {
        driver.close();
        // The current playlist is static and would otherwise carry over into the next test.
        Radio40401_PlaylistManager.setCurrentPlaylist(null);
    }

    private void open() throws Exception {
        screen = driver.open();
    }

    private RecyclerView list() {
        return driver.list();
    }

    private View row(int position) {
        return driver.row(position);
    }

    private String text(int id) {
        return driver.text(id);
    }

    private void tap(int id) throws Exception {
        driver.tap(id);
    }

    private void menu(int id) throws Exception {
        driver.menu(id);
    }

    private void rowMenu(int position, int title) throws Exception {
        driver.rowMenu(position, title);
    }

    private void pass(int millis) throws Exception {
        driver.pass(millis);
    }

    @Test
    public void theListIsExpandedSavedAndPlayedFromItsControls() throws Exception {
        open();
        // Five rows come from the expansion, and the expanded list is also saved to LIST.
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath(LIST).exists());

        row(3).performClick();
        // After 2.1 seconds of playback the elapsed time reads "0:02".
        pass(2100);
        assertEquals("Morning show", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(host.player.isPlaying());

        tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time view's visibility is sampled, then sampled again 500 ms later; while paused the
        // two must differ.
        int before = screen.findViewById(R.id.time_current).getVisibility();
        pass(500);
        assertFalse("the time blinks while paused", before == screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        pass(200);
        assertTrue(host.player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next moves from row 3 to row 4, "Jingle", and previous returns to index 3.
        tap(R.id.next);
        pass(200);
        assertEquals("Jingle", text(R.id.track_title));
        tap(R.id.prev);
        pass(200);
        assertEquals(3, host.player.getPlaylist().getCurrentIndex());

        tap(R.id.stop);
        // Stopping clears the track title.
        assertEquals("", text(R.id.track_title));
        assertTrue(host.player.isStopped());
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinner() throws Exception {
        open();
        server.addStream("/radio40401/talk", "Talk radio");
        // The station list now names three streams, so the refreshed list grows from 5 to 6 rows.
        server.addStationList("/radio40401/stations.pls", "/radio40401/jazz", "/radio40401/news", "/radio40401/talk");
        MenuItem refresh = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While expanding, the refresh item shows an action view; it is removed once host.run()
        // has delivered the work.
        assertNotNull("spinner while expanding", MenuItemCompat.getActionView(refresh));
        host.run();

        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void aStaleListIsExpandedAgainAndAFreshOneIsLoaded() throws Exception {
        Playlist old = new Playlist.PlaylistBuilder("com.mivorio.dev28487.app291093.Radio40401", null)
                .addTracks(new String[]{"http://localhost:8000/radio40401/gone"}, new String[]{"Gone"}, new String[]{""}, new String[]{"2"}).build();
        Context app = host.app;
        new Playlist.PlaylistLoader(old).save(app, LIST);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(LIST).toPath()), "UTF-8"));
        // The saved timestamp is moved back two days, and the changed JSON is written over the
        // file.
        json.put("timestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        try (FileOutputStream out = app.openFileOutput(LIST, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }

        open();
        assertEquals("a two-day-old list is expanded again", 5, list().getAdapter().getItemCount());

        // The first screen is torn down and the static playlist cleared. The server is stopped, so
        // the second open can only get its five rows from the saved file.
        driver.controller.pause().stop().destroy();
        Radio40401_PlaylistManager.setCurrentPlaylist(null);
        server.stop();
        open();
        assertEquals("a fresh list is loaded, not expanded", 5, list().getAdapter().getItemCount());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicators() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getPlaylist().repeatMode);

        // Tapping the indicators turns shuffle and repeat back off, and each change is announced
        // with a toast.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.player.getPlaylist().repeatMode);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTextsNameTheTrackOrTheApp() throws Exception {
        open();
        menu(R.id.share);
        // With nothing playing, the share text names the first row's title and address.
        assertEquals("Listening to Jazz all night " + server.url("/radio40401/jazz"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        row(3).performClick();
        pass(300);
        menu(R.id.share);
        assertEquals("Listening to Morning show " + server.url("/radio40401/morning.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once an artist and year are set, the asset row's share text shows them in parentheses
        // and has no address.
        host.player.getPlaylist().getItem(4).artist = "The Band";
        host.player.getPlaylist().getItem(4).year = "1999";
        rowMenu(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Jingle (The Band, 1999)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamAFileAndAnAssetAndWhenTheStatusCannotBeHad() throws Exception {
        // The metadata retriever is seeded so the morning.mp3 address reports this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url("/radio40401/morning.mp3"), new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Morning Crew");
        open();

        rowMenu(0, R.string.audio_context_menu_track_info);
        waitForDialog();
        assertEquals("Jazz all night\n\nJazz all night", screen.trackInfoTitle);
        // For a stream the info includes the status text built from the server's figures.
        assertEquals("Online\nListeners: 12 (12 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbit/s", screen.trackInfoShoutcast);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(3, R.string.audio_context_menu_track_info);
        waitForDialog();
        assertEquals("The Morning Crew", screen.trackInfoArtist);

        // The asset opens from the app's assets (its tags are read as TrackInfoTest shows).
        rowMenu(4, R.string.audio_context_menu_track_info);
        waitForDialog();
        assertEquals("Jingle", screen.trackInfoTitle);

        server.stop();
        // With the server stopped, the stream's status cannot be fetched. The status text is
        // empty, and the stream's address is kept in lastBadTrackInfoHtml.
        rowMenu(1, R.string.audio_context_menu_track_info);
        waitForDialog();
        assertEquals("News on the hour", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("the stream is not asked again", "http://localhost:8000/radio40401/news", screen.lastBadTrackInfoHtml);
    }

    private void waitForDialog() throws Exception {
        // Waits until the screen sets showingTrackInfo, then clears the flag so the next wait
        // needs a new dialog.
        driver.waitFor(() -> screen.showingTrackInfo);
        screen.showingTrackInfo = false;
    }

    @Test
    public void downloadThenPlayQueueCancelDeleteAndReset() throws Exception {
        open();
        String morning = server.url("/radio40401/morning.mp3");

        rowMenu(3, R.string.audio_context_menu_download_and_play);
        pass(300);
        // The item is accepted as either DOWNLOADED or PLAYING, since playback of the downloaded
        // copy may already have begun.
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItem(morning).state == CacheItem.CacheState.PLAYING
                ? CacheItem.CacheState.DOWNLOADED : host.cache.getItem(morning).state);
        assertTrue(host.cache.isCached(morning));
        assertTrue(host.player.isPlaying());
        assertFalse("plays the downloaded copy", host.player.isStreaming());

        // Progress is set to 42 so the reset has something to return to 0; the reset also stops
        // the player.
        host.cache.setItemProgress(morning, 42);
        rowMenu(3, R.string.audio_context_menu_reset);
        assertEquals(0, host.cache.getItem(morning).progress);
        assertTrue(host.player.isStopped());

        File file = new File(host.cache.getItem(morning).path);
        rowMenu(3, R.string.audio_context_menu_delete);
        // Deletion finishes in the background, so this polls up to 50 times at 20 ms, about one
        // second.
        for (int i = 0; i < 50 && file.exists(); i++) {
            pass(20);
        }
        assertFalse(file.exists());
        assertFalse(host.cache.isCached(morning));

        rowMenu(3, R.string.audio_context_menu_download);
        assertTrue(host.cache.isCached(morning));

        // The item is forced to QUEUED so the row menu offers cancel. The resulting intent is then
        // read straight from the recorded started services.
        host.cache.setItemState(morning, CacheItem.CacheState.QUEUED);
        driver.pickFromRowMenu(3, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    }

    @Test
    public void theScreenKeepsItsStateAcrossARotation() throws Exception {
        open();
        row(3).performClick();
        pass(300);
        rowMenu(0, R.string.audio_context_menu_track_info);
        waitForDialog();
        // The flag that waitForDialog cleared is set again, so the recreated screen has an open
        // dialog to restore.
        screen.showingTrackInfo = true;

        driver.controller.recreate();
        // Both this test's field and the driver must point at the recreated activity, because the
        // helper methods read the screen through the driver.
        screen = driver.screen = driver.controller.get();
        host.run();

        assertTrue(screen.showingTrackInfo);
        assertTrue(screen.trackInfoTitle.startsWith("Jazz all night"));
        assertEquals("Morning show", text(R.id.track_title));
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(3, host.player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void upGoesBackToTheDashboard() throws Exception {
        open();
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
        // Up starts the dashboard with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void goToTheCurrentTrackSaysWhenThereIsNone() throws Exception {
        open();
        // Nothing has played yet, so the screen answers with the no-current-track toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
