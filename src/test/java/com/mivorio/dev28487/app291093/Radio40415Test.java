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

/** Where Radio40415 differs from Radio40401: its joined track-info helpers and its playlist comparisons. */
@RunWith(RobolectricTestRunner.class)
public class Radio40415Test {
    private ScreenDriver<Radio40415> driver;
    private Radio40415 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40415.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40415_PlaylistManager.setPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
    }

    @Test
    public void afterARotationTheScreenTakesThePlayersCopyOfItsList() throws Exception {
        driver.row(3).performClick();
        driver.pass(300);
        driver.controller.recreate();
        driver.screen = screen = driver.controller.get();
        driver.host.run();

        driver.rowMenu(3, R.string.audio_context_menu_pause);
        assertTrue(driver.host.player.isPaused());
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
