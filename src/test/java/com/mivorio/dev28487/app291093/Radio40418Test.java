/*
 * Runs Radio40418 through the shared ScreenDriver under Robolectric. Besides the shared checks,
 * one test walks row 3 through download-then-play, resetting its saved progress and deleting the
 * download, each step through the row's long-press menu.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        driver.checkTrackInfoHelpers("lastBadHtml");
    }

    @Test
    public void downloadThenPlayResetAndDeleteReachTheCacheUnderItsOwnNames() throws Exception {
        String morning = driver.server.url(driver.base + "morning.mp3");
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        // 300 ms of looper time lets the download finish and playback start from the cached file,
        // which is why the player is playing but not streaming.
        driver.pass(300);
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());

        // Progress is set to a nonzero value, 42, so that the Reset item visibly brings it back to
        // 0.
        driver.host.cache.setItemProgress(morning, 42);
        driver.rowMenu(3, R.string.audio_context_menu_reset);
        assertEquals(0, driver.host.cache.getItem(morning).progress);

        driver.rowMenu(3, R.string.audio_context_menu_delete);
        // Deletion is checked by polling because it may finish after the menu pick returns.
        driver.waitFor(() -> !driver.host.cache.isCached(morning));
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
