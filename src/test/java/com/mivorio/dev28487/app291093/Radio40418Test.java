package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Where Radio40418 differs from Radio40401: its joined track-info helpers, which reach it through static members. */
@RunWith(RobolectricTestRunner.class)
public class Radio40418Test {
    private ScreenDriver<Radio40418> driver;
    private Radio40418 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40418.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40418_PlaylistManager.setCurrentPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        String noStatus = driver.server.url("/nowhere/live");
        driver.host.player.getPlaylist().getItem(1).uri = noStatus;
        showTrackInfo(1);
        assertEquals("", screen.trackInfoShoutcast);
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

    @Test
    public void downloadThenPlayResetAndDeleteReachTheCacheUnderItsOwnNames() throws Exception {
        String morning = driver.server.url(driver.base + "morning.mp3");
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        driver.pass(300);
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());

        driver.host.cache.setItemProgress(morning, 42);
        driver.rowMenu(3, R.string.audio_context_menu_reset);
        assertEquals(0, driver.host.cache.getItem(morning).progress);

        driver.rowMenu(3, R.string.audio_context_menu_delete);
        driver.waitFor(() -> !driver.host.cache.isCached(morning));
    }
}
