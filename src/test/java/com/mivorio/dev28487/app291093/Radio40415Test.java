/*
 * Runs Radio40415 through the shared ScreenDriver under Robolectric; each test opens the screen
 * from the dashboard, and the rotation check confirms that the recreated screen can still act on
 * the row that was playing.
 */
package com.mivorio.dev28487.app291093;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // Clears the static list so a recreated or later screen does not start from this test's
        // list.
        Radio40415_PlaylistManager.setPlaylist(null);
    }

    @Test
    public void afterARotationTheScreenTakesThePlayersCopyOfItsList() throws Exception {
        driver.checkRotationKeepsThePlayersList();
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
