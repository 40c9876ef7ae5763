/*
 * Runs Radio40409 through the shared ScreenDriver under Robolectric, checking its track-info
 * helpers, its cache menu items and its mode indicators. Each test opens the screen from the
 * dashboard and clears the static playlist afterwards.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Radio40409 differs from Radio40401: its joined track-info helpers, which reach it through static members. */
@RunWith(RobolectricTestRunner.class)
public class Radio40409Test {
    private ScreenDriver<Radio40409> driver;
    private Radio40409 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40409.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40409_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        driver.checkTrackInfoHelpers("lastBadTrackInfoHtml");
    }

    @Test
    public void aQueuedDownloadAndADeleteReachTheCacheUnderItsOwnNames() throws Exception {
        String morning = driver.server.url(driver.base + "morning.mp3");
        // The cache check follows straight after the menu pick with no waiting, so the plain
        // Download item must mark the row cached during the host.run that rowMenu performs.
        driver.rowMenu(3, R.string.audio_context_menu_download);
        assertTrue(driver.host.cache.isCached(morning));

        driver.rowMenu(3, R.string.audio_context_menu_delete);
        driver.waitFor(() -> !driver.host.cache.isCached(morning));
        // The cache still returns an entry after the delete, and its path is used to confirm the
        // file itself is gone from disk.
        assertFalse(new java.io.File(driver.host.cache.getItem(morning).path).exists());
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
