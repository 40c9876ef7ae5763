package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio40408: its list through its manager, playing a tapped row, and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Radio40408Test {
    private ScreenDriver<Radio40408> driver;
    private Radio40408 screen;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver<>(Radio40408.class);
        screen = driver.open();
    }

    @After
    public void tearDown() {
        driver.close();
        Radio40408_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void theListComesThroughItsManagerAndATapPlays() throws Exception {
        assertEquals(5, driver.list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Radio40408_playlist.json").exists());

        driver.row(3).performClick();
        driver.pass(1100);
        assertTrue(driver.host.player.isPlaying());
        assertEquals("Morning show", driver.text(R.id.track_title));
        assertEquals("0:01", driver.text(R.id.time_current));

        driver.tap(R.id.stop);
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsThroughItsHelpers() throws Exception {
        driver.checkTrackInfoHelpers("lastBadHtml");
    }
}
