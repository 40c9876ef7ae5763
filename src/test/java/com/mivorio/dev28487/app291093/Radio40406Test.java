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

/** Where Radio40406 differs from Radio40401: its joined track-info helpers and its blinking time. */
@RunWith(RobolectricTestRunner.class)
public class Radio40406Test {
    private ScreenDriver<Radio40406> driver;
    private Radio40406 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40406.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40406_PlaylistManager.setCurrentPlaylist(null);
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
    public void theHelpersShowAStreamsStatusAFilesTagsAndTheFallbacks() throws Exception {
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driver.server.url(driver.base + "morning.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        showTrackInfo(3);
        assertEquals("Mornings", screen.trackInfoAlbum);

        driver.host.player.getPlaylist().getItem(4).uri = "missing.wav";
        showTrackInfo(4);
        assertEquals("Jingle", screen.trackInfoTitle);

        screen.showDialog(3);
        driver.pass(10);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
