/*
 * Drives one radio screen end to end for the per-screen tests. The constructor prepares a server
 * with two streams, a station list and one file under a base path derived from the screen's class,
 * plus a Host. open then starts the screen through its dashboard tile, and close tears both down
 * again. Most actions call host.run afterwards so that work handed to the Host happens before the
 * next assertion. The check routines share one five-row list whose rows 0 and 1 are streams, row 3
 * is morning.mp3 and row 4 is a jingle asset, and they drive the screen only through taps, menus
 * and looper time.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Drives one radio screen as a person would: opened from its dashboard tile, with the stand-in
 * server giving its station list, and the Host playing the system's part.
 */
final class ScreenDriver<T extends Activity> {
    /**
     * Serves the station list, streams and files; tests may stop it or add files.
     */
    final RadioServer server;
    /**
     * Plays the system's part: its player, cache and run() are what tests inspect and advance.
     */
    final Host host;
    /**
     * Path prefix shared by every address this driver serves, for example "/radio40405/" for
     * Radio40405.
     */
    final String base;
    /**
     * Null until open succeeds, which is why close checks it.
     */
    ActivityController<T> controller;
    /**
     * Replaced after a recreate, so callers should re-read it through the driver.
     */
    T screen;
    private final Class<T> type;

    ScreenDriver(Class<T> type) throws Exception {
        this.type = type;
        // Every media source reports a 60,000 ms duration and a 100 ms preparation delay to
        // Robolectric's player, so playback works without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 100));
        base = "/" + type.getSimpleName().toLowerCase() + "/";
        server = RadioServer.start();
        server.addStream(base + "jazz", "Jazz all night", 12, 100, 128);
        server.addStream(base + "news", "News on the hour");
        server.addStationList(base + "stations.pls", base + "jazz", base + "news");
        server.addFile(base + "morning.mp3", "morning show audio".getBytes());
        host = new Host();
    }

    /** Taps the screen's tile on the dashboard and opens what that starts. */
    T open() throws Exception {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // Finds the tile by the screen's full class name in the dashboard's class array; if the
        // name is missing, the index is -1 and the click below fails.
        int tile = Arrays.asList(dashboard.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
        RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        grid.scrollToPosition(tile);
        // The grid has no real window, so it is measured and laid out by hand; otherwise no view
        // holder exists for the tile.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 2000);
        grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
        // Builds the screen from the intent the tile click started, so the screen receives the
        // extras the dashboard sends.
        controller = Robolectric.buildActivity(type, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        host.run();
        return screen;
    }

    void close() {
        if (controller != null) {
            // Steps through pause, stop and destroy in the lifecycle's order, so the screen's own
            // teardown code runs.
            controller.pause().stop().destroy();
        }
        host.stop();
        server.stop();
        // Clears the cache map registered under the service's cache file, so the next test does
        // not see this test's entries.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE, null);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        RecyclerView list = list();
        // Lays out a 480 by 2000 list so that every test row has a holder; a row outside that area
        // would give a null holder here.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the item with that title from its menu. */
    void rowMenu(int position, int title) throws Exception {
        // host.run lets the work the menu item handed to the Host finish before the caller checks
        // anything.
        pickFromRowMenu(position, title);
        host.run();
    }

    void pickFromRowMenu(int position, int title) {
        // Builds the row's context menu by hand and matches items by their displayed title, so a
        // missing item fails with the row and title named.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + screen.getString(title) + " for row " + position);
    }

    /**
     * Runs the Host, advances the main looper clock by the given time, then runs the Host again
     * for whatever that time released.
     */
    void pass(int millis) throws Exception {
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private Object field(String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /** Opens the track info of a row from its menu and waits for the dialog. */
    void showTrackInfo(int row) throws Exception {
        java.lang.reflect.Field showing = type.getDeclaredField("showingTrackInfo");
        // The flag is cleared first so the wait below sees this request's dialog and not one left
        // over from an earlier call.
        showing.setBoolean(screen, false);
        rowMenu(row, R.string.audio_context_menu_track_info);
        waitFor(() -> {
            try {
                return showing.getBoolean(screen);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Track info through a screen's joined helpers: a stream's status page; a stream whose server
     * has none, remembered in the screen's field lastBadField; a file's tags; the fallback for an
     * asset that cannot be opened; and the toast when no item is pending.
     */
    void checkTrackInfoHelpers(String lastBadField) throws Exception {
        showTrackInfo(0);
        // Row 0 is a stream with a status page, so its info comes from that page.
        assertTrue(((String) field("trackInfoShoutcast")).startsWith("Online"));

        String noStatus = server.url("/nowhere/live");
        // Row 1 is pointed at a path with no status page, and that address is then expected in the
        // screen's bad-address field.
        host.player.getPlaylist().getItem(1).uri = noStatus;
        showTrackInfo(1);
        assertEquals(noStatus, field(lastBadField));

        // Registers an artist tag for row 3's file with Robolectric's retriever, keyed by its
        // address and empty headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(server.url(base + "morning.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Morning Crew");
        showTrackInfo(3);
        assertEquals("The Morning Crew", field("trackInfoArtist"));

        // A name that cannot be opened forces the fallback, which shows the row's own title.
        host.player.getPlaylist().getItem(4).uri = "missing.wav";
        showTrackInfo(4);
        assertEquals("Jingle", field("trackInfoTitle"));

        // Asks for the track-info dialog directly, with no row pending, which should end in a
        // toast.
        screen.showDialog(3);
        pass(10);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The time stands while a track plays and blinks while it is paused. */
    void checkTimeBlinksOnlyWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        row(3).performClick();
        // The first second of looper time lets playback start before the steady state is sampled.
        pass(1000);
        for (int i = 0; i < 3; i++) {
            pass(500);
            assertEquals("steady while playing", View.VISIBLE, time.getVisibility());
        }
        tap(R.id.pause);
        // Visibility must change within 500 ms of pausing, so one toggle is enough to count as
        // blinking.
        int before = time.getVisibility();
        pass(500);
        assertTrue("blinking while paused", before != time.getVisibility());
    }

    /** After a rotation the screen takes the player's copy of its list, so it can pause its row. */
    void checkRotationKeepsThePlayersList() throws Exception {
        row(3).performClick();
        pass(300);
        // Recreating stands in for a rotation; the driver's screen is replaced so later rows and
        // menus act on the new instance.
        controller.recreate();
        screen = controller.get();
        host.run();
        // Pause is only offered and acted on if the new screen took the player's list, in which
        // row 3 is playing.
        rowMenu(3, R.string.audio_context_menu_pause);
        assertTrue(host.player.isPaused());
    }

    /** The list came through the manager and was saved; a tapped row plays, and stop blanks the title. */
    void checkListPlaysAndStops(String playlistFile) throws Exception {
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath(playlistFile).exists());
        row(3).performClick();
        // 1100 ms of looper time puts the position just past one second, which the screen shows as
        // "0:01".
        pass(1100);
        assertTrue(host.player.isPlaying());
        assertEquals("Morning show", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.stop);
        assertEquals("", text(R.id.track_title));
    }

    /** Next and Previous step the playing track through the service. */
    void checkNextAndPrevious() throws Exception {
        row(3).performClick();
        pass(300);
        tap(R.id.next);
        pass(300);
        // From row 3, Next must move the player to index 4, the last row.
        assertEquals(4, host.player.getPlaylist().getCurrentIndex());
        assertEquals("Jingle", text(R.id.track_title));
        tap(R.id.prev);
        pass(300);
        assertEquals("Morning show", text(R.id.track_title));
    }

    /** A row downloaded from its menu is kept with its file; Delete download removes both. */
    void checkDownloadAndDelete() throws Exception {
        String morning = server.url(base + "morning.mp3");
        rowMenu(3, R.string.audio_context_menu_download);
        // Waits for the DOWNLOADED state, since the download finishes asynchronously, and the path
        // is read only once that state is set.
        waitFor(() -> host.cache.getItem(morning).state == CacheItem.CacheState.DOWNLOADED);
        java.io.File file = new java.io.File(host.cache.getItem(morning).path);
        assertTrue(file.exists());
        rowMenu(3, R.string.audio_context_menu_delete);
        waitFor(() -> !host.cache.isCached(morning));
        assertTrue(!file.exists());
    }

    /** The Shuffle indicator turns shuffle on and off; the Repeat indicator steps one, all, off. */
    void checkShuffleAndRepeatIndicators() throws Exception {
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getPlaylist().shuffleMode);
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getPlaylist().shuffleMode);
        // Repeat steps ONE_TRACK, ALL_TRACKS, then OFF, so it must start at OFF for this order to
        // hold.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            tap(R.id.indicator_repeat);
            assertEquals(mode, host.player.getPlaylist().repeatMode);
        }
    }

    /** Lets time pass until the condition holds, for at most two seconds. */
    void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Up to 100 steps of 20 ms gives at most two seconds of looper time, and the condition is
        // checked once more after the last step.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            pass(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }
}
