/*
 * Checks Playlist navigation under each repeat and shuffle mode, the item kinds picked from the
 * track type codes, and the handling of a station list whose stream address has a query string.
 * Playlists are built from parallel arrays of addresses, titles, descriptions and type codes. The
 * last test fetches its station list from a local RadioServer, which is stopped in a finally
 * block.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Type codes "0", "1" and "2" give, as the second test asserts, an asset, a downloadable file
     * and a live stream.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .addTracks(new String[]{"a.mp3", "http://localhost:8000/b.mp3", "http://localhost:8000/live"},
                        new String[]{"A", "B", "Live"}, new String[]{"", "", ""}, new String[]{"0", "1", "2"})
                .build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = threeTracks();
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat off there is nothing before index 0, so previous returns false and stays
        // put.
        assertFalse(playlist.previous());

        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next from the last index 2 wraps to 0, and previous from 0 wraps back
        // to 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the same track and still reports true.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty manual advances while shuffling must each land on a different, valid index among
        // the three tracks.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void itemKindsComeFromTheTrackTypeCodes() {
        Playlist playlist = threeTracks();
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable());
        assertTrue(playlist.getItem(2).source.isLiveStream());
        assertFalse(playlist.getItem(2).isDownloadable());
        // An unrecognised source code falls back to FILE.
        assertEquals(AudioItem.Source.FILE, AudioItem.Source.parse("unknown"));
        // Two empty items are never treated as the same item.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        // A playlist built from an id and a title with no tracks has no current index, shown as
        // -1.
        assertEquals(-1, new Playlist.PlaylistBuilder("id", "t").build().getCurrentIndex());
    }

    @Test
    public void aStationListKeepsAStreamWhoseAddressCarriesAQuery() throws Exception {
        RadioServer server = RadioServer.start();
        try {
            server.addStream("/lists/jazz?sid=1", "Jazz all night");
            // Type code "3" marks the entry as a station list. The entry is replaced by the one
            // stream it lists, and that stream keeps its "?sid=1" query.
            server.addStationList("/lists/stations.m3u", "/lists/jazz?sid=1");
            Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                    .addTracks(new String[]{server.url("/lists/stations.m3u")}, new String[]{"Stations"}, new String[]{""}, new String[]{"3"})
                    .build();
            assertEquals(1, playlist.size());
            assertEquals(server.url("/lists/jazz?sid=1"), playlist.getUri(0));
        } finally {
            server.stop();
        }
    }
}
