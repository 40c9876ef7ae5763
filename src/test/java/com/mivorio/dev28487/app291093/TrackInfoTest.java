/*
 * Runs the three track-info tasks against a local RadioServer and checks what reaches their
 * listeners. Each test registers streams, pages or retriever metadata, runs a task and hands it to
 * finish, which waits for the background work and then runs the main looper so the listener calls
 * happen. Both listeners append to one shared list, so a test that runs several tasks reads all
 * their deliveries, in order, from that one list.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private RadioServer server;
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Every test binds the same port, taken from radio.server.port or else 8000, so the @After
        // stop must release it before the next test starts.
        server = RadioServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the metadata registered through addMetadata, so it cannot answer a data source in
        // the next test.
        ShadowMediaMetadataRetriever.reset();
    }

    private final StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onResult(TrackMetadata metadata) {
            delivered.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            // An error arrives as the url and the code joined by one space, so a test can compare
            // it with a plain string.
            delivered.add(url + " " + code);
        }
    };

    private final MetadataListener tagListener = new MetadataListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered.add(info);
        }
    };

    private List<Object> finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // get blocks until the background work ends, and it throws CancellationException for a
            // cancelled task.
            task.get();
        } catch (CancellationException e) {
            // Cancelled: nothing may be delivered.
        }
        // Idling the main looper runs the posted result callbacks before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void aStatusPageIsReadFieldByField() throws Exception {
        server.addStream("/radio40401/live", "Blues, Jazz, and more", 12, 100, 128);
        // The peak stays 12, the higher of 12 and 7, so the page reads 7,1,12,100,7,128 and then
        // the title. The parser must keep the commas in the title as part of the description.
        server.setListeners("/radio40401/live", 7);

        List<Object> result = finish(new StreamInfoTask(streamListener).execute(server.url("/radio40401/live")));

        assertEquals(1, result.size());
        TrackMetadata metadata = (TrackMetadata) result.get(0);
        assertEquals(7, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(7, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Blues, Jazz, and more", metadata.getDescription());
    }

    @Test
    public void noStatusGivesTheErrorCodeThenEmpty() throws Exception {
        server.addFile("/odd/7.html", "<html><body>Welcome</body></html>".getBytes("UTF-8"));
        String notAStatusPage = server.url("/odd/stream");
        String noPage = server.url("/none/live");
        String unreachable;
        // Binding port 0 picks a free port. Closing that socket at once leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://localhost:" + socket.getLocalPort() + "/live";
        }

        finish(new StreamInfoTask(streamListener).execute(notAStatusPage));
        finish(new StreamInfoTask(streamListener).execute(noPage));
        List<Object> result = finish(new StreamInfoTask(streamListener).execute(unreachable));

        // Each error is followed by an empty TrackMetadata result: -1 when /odd/7.html is a page
        // with no status numbers, -3 when /none/7.html gets a 404, and -2 for the closed port.
        assertEquals(java.util.Arrays.asList(notAStatusPage + " -1", TrackMetadata.empty(),
                noPage + " -3", TrackMetadata.empty(), unreachable + " -2", TrackMetadata.empty()), result);
    }

    @Test
    public void fileAndAssetTagsComeFromTheRetriever() throws Exception {
        String file = server.url("/radio40401/morning.mp3");
        // The key must equal the data source that the task gives the retriever: the URL with an
        // empty header map, or, for the asset, its descriptor, start offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Morning Crew");
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("jingle.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");

        finish(new FileInfoTask(tagListener).execute(file));
        finish(new AssetInfoTask(tagListener).execute(asset));
        List<Object> result = finish(new FileInfoTask(tagListener).execute(server.url("/untagged.mp3")));

        assertEquals("The Morning Crew", ((TrackInfo) result.get(0)).artist);
        assertNull(((TrackInfo) result.get(0)).album);
        assertEquals("Jingle", ((TrackInfo) result.get(1)).title);
        // Nothing was registered for /untagged.mp3, so its listener call receives null rather than
        // an empty TrackInfo.
        assertNull(result.get(2));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        server.addStream("/radio40401/live", "Live", 1, 10, 64);
        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(server.url("/radio40401/live"));
        // cancel sets the cancelled flag before the main looper runs the result, so AsyncTask
        // calls onCancelled instead of onPostExecute and nothing is appended.
        task.cancel(true);
        assertTrue(finish(task).isEmpty());
    }
}
