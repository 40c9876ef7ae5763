/*
 * Runs Radio40411 through the shared ScreenDriver under Robolectric. Beyond the shared checks, it
 * covers two routes into the cache: a download picked from a row's menu, and an entry already
 * marked as queued that the screen must fetch once it is started again.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Radio40411 differs from Radio40401: its joined track-info helpers and its downloads, which it once asked for as preloads. */
@RunWith(RobolectricTestRunner.class)
public class Radio40411Test {
    private ScreenDriver<Radio40411> driver;
    private Radio40411 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40411.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        // This manager's static setter is named setLastPlaylist, and clearing it stops the list
        // from leaking into the next test.
        Radio40411_PlaylistManager.setLastPlaylist(null);
    }

    @Test
    public void aDownloadFromTheMenuAndAQueuedOneFromTheCacheSyncAreFetched() throws Exception {
        String morning = driver.server.url(driver.base + "morning.mp3");
        driver.rowMenu(3, R.string.audio_context_menu_download);
        assertTrue(driver.host.cache.isCached(morning));

        // Row 2 is pointed at a file the server really serves and marked as a file source, so a
        // queued entry for it can be fetched.
        String live = driver.server.url(driver.base + "later.mp3");
        driver.server.addFile(driver.base + "later.mp3", "later".getBytes());
        driver.host.player.getPlaylist().getItem(2).uri = live;
        driver.host.player.getPlaylist().getItem(2).source = AudioItem.Source.FILE;
        driver.host.cache.setItemState(live, CacheItem.CacheState.QUEUED);
        // Taking the screen through pause, stop, restart, start and resume makes it start again
        // with the queued entry already in the cache's state, and host.run then lets the fetch go
        // ahead.
        driver.controller.pause().stop().restart().start().resume();
        driver.host.run();
        driver.waitFor(() -> driver.host.cache.isCached(live));
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        driver.checkTrackInfoHelpers("lastBadHtml");
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
