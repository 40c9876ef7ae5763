/*
 * Runs Radio40410 through the shared ScreenDriver under Robolectric; each test opens the screen
 * from the dashboard and delegates to one driver check, with the static playlist cleared
 * afterwards.
 */
package com.mivorio.dev28487.app291093;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        driver.checkTimeBlinksOnlyWhilePaused();
    }

    @Test
    public void theHelpersShowTrackInfoAndRememberAStreamWithoutAStatusPage() throws Exception {
        // This screen keeps a stream without a status page in its lastBadTrackHtml field.
        driver.checkTrackInfoHelpers("lastBadTrackHtml");
    }

    @Test
    public void theShuffleAndRepeatIndicatorsStepThePlayersModes() throws Exception {
        driver.checkShuffleAndRepeatIndicators();
    }
}
