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

/** Where Radio40407 differs from Radio40401: its joined track-info helpers and its cache binder. */
@RunWith(RobolectricTestRunner.class)
public class Radio40407Test {
    private ScreenDriver<Radio40407> driver;
    private Radio40407 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40407.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40407_PlaylistManager.setPlaylist(null);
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
        assertEquals(noStatus, screen.lastBadTrackInfoUrl);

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
    public void theBoundCacheDownloadsAndPlays() throws Exception {
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        driver.pass(300);
        assertTrue(driver.host.cache.isCached(driver.server.url(driver.base + "morning.mp3")));
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());
    }
}
