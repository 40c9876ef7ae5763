package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Where Radio40411 differs from Radio40401: its joined track-info helpers and its downloads, which it once asked for as preloads. */
@RunWith(RobolectricTestRunner.class)
public class Radio40411Test {
    private ScreenDriver<Radio40411> driver;
    private Radio40411 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40411.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40411_PlaylistManager.setLastPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
    }

    @Test
    public void aDownloadFromTheMenuAndAQueuedOneFromTheCacheSyncAreFetched() throws Exception {
        String morning = driver.server.url(driver.base + "morning.mp3");
        driver.rowMenu(3, R.string.audio_context_menu_download);
        assertTrue(driver.host.cache.isCached(morning));

        String live = driver.server.url(driver.base + "later.mp3");
        driver.server.addFile(driver.base + "later.mp3", "later".getBytes());
        driver.host.player.getPlaylist().getItem(2).uri = live;
        driver.host.player.getPlaylist().getItem(2).source = AudioItem.Source.FILE;
        driver.host.cache.setItemState(live, CacheItem.CacheState.QUEUED);
        driver.controller.pause().stop().restart().start().resume();
        driver.host.run();
        driver.waitFor(() -> driver.host.cache.isCached(live));
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        String noStatus = driver.server.url("/nowhere/live");
        driver.host.player.getPlaylist().getItem(1).uri = noStatus;
        showTrackInfo(1);
        assertEquals(noStatus, screen.lastBadHtml);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driver.server.url(driver.base + "morning.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Morning Crew");
        showTrackInfo(3);
        assertEquals("The Morning Crew", screen.trackInfoArtist);

        driver.host.player.getPlaylist().getItem(4).uri = "missing.wav";
        showTrackInfo(4);
        assertEquals("Jingle", screen.trackInfoTitle);

        screen.showDialog(3);
        driver.pass(10);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
