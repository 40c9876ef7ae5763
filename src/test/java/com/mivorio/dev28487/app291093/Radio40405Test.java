package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Where Radio40405 differs from Radio40401: its joined track-info helpers and its own names. */
@RunWith(RobolectricTestRunner.class)
public class Radio40405Test {
    private ScreenDriver<Radio40405> driver;
    private Radio40405 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40405.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40405_PlaylistManager.setPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
    }

    @Test
    public void theHelpersShowAStreamsStatusAFilesTagsAndTheFallbacks() throws Exception {
        assertEquals(5, driver.list().getAdapter().getItemCount());
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driver.server.url(driver.base + "morning.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        showTrackInfo(3);
        assertEquals("2024", screen.trackInfoYear);

        driver.host.player.getPlaylist().getItem(4).uri = "missing.wav";
        showTrackInfo(4);
        assertEquals("Jingle", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoArtist);

        screen.showDialog(3);
        driver.pass(10);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableStatusPageIsNotRememberedAsBad() throws Exception {
        driver.server.stop();
        showTrackInfo(1);
        assertEquals("", screen.trackInfoShoutcast);
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void downloadThenPlayReachesTheCacheUnderItsOwnName() throws Exception {
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        driver.pass(300);
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());
    }
}
