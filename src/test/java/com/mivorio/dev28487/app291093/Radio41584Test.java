package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio41584: its list through its manager, playing a tapped row, and track info through its helpers. */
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
        assertEquals(5, driver.list().getAdapter().getItemCount());
        assertTrue(screen.getFileStreamPath("Radio41584_playlist.json").exists());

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
