package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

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

    private void showTrackInfo(int row) throws Exception {
        screen.showingTrackInfo = false;
        driver.rowMenu(row, R.string.audio_context_menu_track_info);
        driver.waitFor(() -> screen.showingTrackInfo);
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
        showTrackInfo(0);
        assertTrue(screen.trackInfoShoutcast.startsWith("Online"));

        String noStatus = driver.server.url("/nowhere/live");
        driver.host.player.getPlaylist().getItem(1).uri = noStatus;
        showTrackInfo(1);
        assertEquals(noStatus, screen.lastBadHtml);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(driver.server.url(driver.base + "morning.mp3"),
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Morning Crew");
        showTrackInfo(3);
        assertEquals("The Morning Crew", screen.trackInfoArtist);

        driver.host.player.getPlaylist().getItem(4).uri = "missing.wav";
        showTrackInfo(4);
        assertEquals("Jingle", screen.trackInfoTitle);

        screen.showDialog(3);
        driver.pass(10);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
