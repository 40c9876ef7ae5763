package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Where Radio40410 differs from Radio40401: its joined track-info helpers and its blinking time. */
@RunWith(RobolectricTestRunner.class)
public class Radio40410Test {
    private ScreenDriver<Radio40410> driver;
    private Radio40410 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40410.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40410_PlaylistManager.setCurrentPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
    }

    private int timeVisibility() {
        return screen.findViewById(R.id.time_current).getVisibility();
    }

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        driver.row(3).performClick();
        driver.pass(1000);
        for (int i = 0; i < 3; i++) {
            driver.pass(500);
            assertEquals("steady while playing", View.VISIBLE, timeVisibility());
        }

        driver.tap(R.id.pause);
        int before = timeVisibility();
        driver.pass(500);
        assertNotEquals("blinking while paused", before, timeVisibility());
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        String noStatus = driver.server.url("/nowhere/live");
        driver.host.player.getPlaylist().getItem(1).uri = noStatus;
        showTrackInfo(1);
        assertEquals(noStatus, screen.lastBadTrackHtml);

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
