/*
 * Runs Radio40407 through the shared ScreenDriver under Robolectric: each test opens the screen
 * from its dashboard tile, acts on rows through their long-press menus, and checks the player and
 * cache that the Host exposes.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        // This screen records a stream without a status page in a field of this name, so the
        // driver reads that field by reflection.
        driver.checkTrackInfoHelpers("lastBadTrackInfoUrl");
    }

    @Test
    public void theBoundCacheDownloadsAndPlays() throws Exception {
        driver.rowMenu(3, R.string.audio_context_menu_download_and_play);
        driver.pass(300);
        // The cache is keyed by the full server address of row 3's file, the same address the
        // driver registered under the screen's base path.
        assertTrue(driver.host.cache.isCached(driver.server.url(driver.base + "morning.mp3")));
        assertTrue(driver.host.player.isPlaying());
        assertFalse(driver.host.player.isStreaming());
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
