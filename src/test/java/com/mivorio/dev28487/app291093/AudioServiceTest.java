/*
 * Tests AudioService under Robolectric by calling onStartCommand with action intents and recording
 * the local broadcasts it sends. Every source plays for 10 s after 100 ms of preparation. run
 * advances the main looper by a given time and returns the events seen in that span as state names
 * and "text:", "error:" or "position:" entries, then clears them for the next step. The last test
 * also runs SetRingtoneService against the small media provider defined at the end.
 */
package com.mivorio.dev28487.app291093;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev28487.app291093.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source plays for 10 s after a 100 ms preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 100));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getAction().substring((P + "broadcast.").length());
                // The checks run in order, so an intent with a state extra counts only as a state
                // even if it carries other extras. A POSITION_CHANGED without those extras records
                // its seek position, or -1 when that extra is missing.
                if (intent.hasExtra(P + "extra.STATE")) {
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                    events.add("text:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                    events.add("error:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else if (name.equals("POSITION_CHANGED")) {
                    events.add("position:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @After
    public void tearDown() {
        // Clears the exceptions and the media info provider set on the shadow player so they do
        // not carry over into other tests.
        ShadowMediaPlayer.resetStaticState();
    }

    private static Playlist playlist(String id) {
        // Index 1 (B) is used for the pause and stop checks, and index 2 is the last track, used
        // for what happens at the end of the list.
        Playlist playlist = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication())
                .addTracks(new String[]{"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3", "jingle.wav"},
                        new String[]{"A", "B", "Jingle"}, new String[]{"", "", ""}, new String[]{"1", "1", "0"})
                .build();
        // Tests set the id so that a PLAY naming a different PLAYLIST_ID can be told apart from
        // the current list.
        playlist.id = id;
        return playlist;
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(P + "audio.action." + action).putExtras(extras);
        // Called directly, as the system would call it on startService, with flags 0 and start id
        // 1 every time.
        service.onStartCommand(intent, 0, 1);
    }

    private void play(int index) {
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
    }

    private List<String> run(Duration time) {
        // idleFor moves the clock forward and runs every task due in that span, so preparation
        // delays and track ends fire on time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void playPauseResumeAndStop() {
        service.setPlaylist(playlist("screen"));

        play(1);
        // Over 3 s the service prepares, announces B, resets the position to 0 and starts playing.
        // After the 100 ms of preparation about 2.9 s have played, which the check expects as a
        // position of at least 2.
        assertEquals(java.util.Arrays.asList("Preparing", "text:B", "position:0", "Playing"), run(Duration.ofSeconds(3)));
        assertEquals("B", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertTrue(service.getPosition() >= 2);
        assertTrue(service.isStreaming());

        send("PAUSE", new Intent());
        assertEquals(java.util.Arrays.asList("Paused"), run(Duration.ofSeconds(1)));
        int pausedAt = service.getPosition();

        // A PLAY for the paused track resumes it rather than restarting it, so only Playing is
        // sent and the position keeps growing.
        play(1);
        assertEquals(java.util.Arrays.asList("Playing"), run(Duration.ofSeconds(1)));
        assertTrue(service.getPosition() > pausedAt);

        send("STOP", new Intent());
        // After STOP the position reads -1 and the text falls back to the no_track string.
        assertEquals(java.util.Arrays.asList("Stopped", "position:0"), run(Duration.ofSeconds(1)));
        assertEquals(-1, service.getPosition());
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheModes() {
        Playlist list = playlist("screen");
        service.setPlaylist(list);
        play(0);
        run(Duration.ofSeconds(1));

        send("NEXT", new Intent());
        run(Duration.ofSeconds(1));
        assertEquals(1, list.getCurrentIndex());
        send("PREVIOUS", new Intent());
        run(Duration.ofSeconds(1));
        assertEquals(0, list.getCurrentIndex());

        play(2);
        // 11 s covers the 10 s track plus its preparation, so the end of the last track is
        // reached, and with repeat off playback stops.
        run(Duration.ofSeconds(11));
        assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        run(Duration.ofSeconds(11));
        // ALL_TRACKS wraps from the last track, index 2, to index 0.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track, so the index is still 0 after another full track
        // length.
        run(Duration.ofSeconds(11));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("NEXT", new Intent());
        run(Duration.ofSeconds(1));
        // With shuffle on, NEXT from index 0 may land on either other track, so the check is only
        // that the index moved.
        assertNotEquals(0, list.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
        // The shadow throws when this data source is set. The service must turn that into Stopped
        // plus an error carrying the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/b.mp3"), new IOException("unreachable"));
        service.setPlaylist(playlist("screen"));
        play(1);
        assertEquals(java.util.Arrays.asList("Stopped", "error:unreachable"), run(Duration.ofSeconds(1)));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Playlist saved = playlist("com.mivorio.dev28487.app291093.Radio40401");
        new Playlist.PlaylistLoader(saved).save(app, "Radio40401_playlist.json");
        service.setPlaylist(playlist("another screen"));

        Intent load = new Intent(P + "Radio40401.PlaylistManager.action.LOAD", null, app, Radio40401_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio40401_playlist.json")
                .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // This PLAY names a playlist other than the current one and carries a PendingIntent that
        // loads it. The given title is expected to show at once, before the list is loaded.
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.TITLE", "B from the cache")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(java.util.Arrays.asList("text:B from the cache"), run(Duration.ofMillis(10)));

        // The load request is taken from the started services and run by hand. Once the list is
        // loaded, the service is expected to switch to it and play its track 1, titled B.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildIntentService(Radio40401_PlaylistManager.class, started).create().handleIntent();
        run(Duration.ofSeconds(1));

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFileBecomesTheRingtoneAndALiveStreamIsRefused() throws Exception {
        // Registers the provider defined below under the media authority, so rows the ringtone
        // service inserts end up in its list.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        RadioServer server = RadioServer.start();
        try {
            server.addFile("/radio40401/morning.mp3", new byte[]{1, 2, 3, 4});
            List<String> results = new ArrayList<>();
            IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
            filter.addAction(P + "SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    results.add(intent.getAction().substring((P + "SetRingtoneService.").length()));
                }
            }, filter);

            AudioItem file = new AudioItem(server.url("/radio40401/morning.mp3"), "Morning show", "", AudioItem.Source.FILE);
            // Each request runs synchronously through handleIntent. The file item is expected to
            // become the ringtone and to broadcast RINGTONE_SET.
            Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", file)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE)).create().handleIntent();
            run(Duration.ofMillis(10));
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(ringtone);

            AudioItem live = new AudioItem(server.url("/radio40401/live"), "Live", "", AudioItem.Source.LIVE_STREAM);
            // A LIVE_STREAM item is expected to be refused with ERROR and to leave the ringtone
            // unchanged, as the later assertions check.
            Robolectric.buildIntentService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", live)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE)).create().handleIntent();
            run(Duration.ofMillis(10));

            assertEquals(java.util.Arrays.asList("RINGTONE_SET", "ERROR"), results);
            assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            // The first inserted row must be flagged as a ringtone and must carry the item's
            // title.
            assertTrue(MediaProvider.inserted.get(0).getAsBoolean(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
            assertEquals("Morning show", MediaProvider.inserted.get(0).getAsString(android.provider.MediaStore.MediaColumns.TITLE));
        } finally {
            server.stop();
        }
    }

    /** The host's media store: keeps what is inserted and reports audio for its rows. */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Static so the test can read the rows the service inserted through the content resolver.
         * The list is cleared in onCreate, so each registration starts empty.
         */
        static final List<android.content.ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            inserted.add(values);
            // Uses the row's 1-based place in the list as its id, so the first insert returns the
            // uri with 1 appended.
            return android.content.ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as MP3 audio, whatever it names.
            return "audio/mpeg";
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // No queries are answered, and update and delete report 0 rows.
            return null;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
