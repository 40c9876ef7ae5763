/*
 * Runs Radio40405 under Robolectric through the shared ScreenDriver, which opens the screen from
 * its dashboard tile, drives rows and controls, and exposes the player and cache through its Host.
 * Each test starts from a freshly opened screen and a freshly started server, and tearDown
 * releases both.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The manager keeps its list in static state, so clearing it stops one test's list from
        // reaching the next test's screen.
        Radio40405_PlaylistManager.setPlaylist(null);
    }

    private void showTrackInfo(int row) throws Exception {
        driver.showTrackInfo(row);
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        driver.checkTrackInfoHelpers("lastBadHtml");
    }

    @Test
    public void anUnreachableStatusPageIsNotRememberedAsBad() throws Exception {
        // Stopping the server makes every request fail, so this is a failed fetch and not a server
        // that answers without a status page.
        driver.server.stop();
        showTrackInfo(1);
        assertEquals("", screen.trackInfoShoutcast);
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void downloadThenPlayReachesTheCacheUnderItsOwnName() throws Exception {
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        // 300 ms of looper time gives the download and the start of playback room to finish before
        // the player is checked.
        driver.pass(300);
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
