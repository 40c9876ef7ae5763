/*
 * Runs the full set of shared driver checks against Radio41584: list loading and playback, track
 * info, Next and Previous, download and delete, and the mode indicators. Each test opens the
 * screen afresh from the dashboard and clears the static playlist afterwards.
 */
package com.mivorio.dev28487.app291093;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio41584: its list through its manager, playing a tapped row, track info through its helpers, Next and Previous, the cache and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class Radio41584Test {
    private ScreenDriver<Radio41584> driver;
    private Radio41584 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio41584.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio41584_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void theListComesThroughItsManagerAndATapPlays() throws Exception {
        // The manager is expected to have saved the list under this file name in the app's private
        // files.
        driver.checkListPlaysAndStops("Radio41584_playlist.json");
    }

    @Test
    public void trackInfoShowsThroughItsHelpers() throws Exception {
        driver.checkTrackInfoHelpers("lastBadHtml");
    }

    @Test
    public void nextAndPreviousChangeThePlayingTrack() throws Exception {
        driver.checkNextAndPrevious();
    }

    @Test
    public void aRowIsDownloadedFromItsMenuAndDeleted() throws Exception {
        driver.checkDownloadAndDelete();
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
