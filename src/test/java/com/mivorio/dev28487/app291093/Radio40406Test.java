package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        driver.checkTrackInfoHelpers("lastBadHtml");
    }
}
