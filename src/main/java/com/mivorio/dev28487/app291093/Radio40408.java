/*
 * Radio station screen that builds or loads its list, plays it through a bound AudioService and
 * shows details for single items. onCreate builds the list from resource arrays or asks
 * Radio40408_PlaylistManager to load it; the manager's broadcasts, heard between onStart and
 * onStop, start an expansion when loading fails and deliver the finished list. Buttons and menus
 * send intents to AudioService, while AudioServiceReceiver and a one-second poll refresh the
 * controls. Track info shows progress dialog 3, whose preparation starts a fetch; a listener or
 * posted Runnable then fills the trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev28487.app291093;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Radio screen 40408: its list comes through Radio40408_PlaylistManager, plays through
 * AudioService, and shows track info through its four helpers.
 */
public class Radio40408 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
	/**
	 * File the manager loads from and saves to; the load, expand, save and cached-play intents all
	 * name this same file.
	 */
	private static final String PLAYLIST_FILE = "Radio40408_playlist.json";
	/**
	 * Given as the name of every list built through newPlaylistBuilder.
	 */
	private static final String STORAGE_KEY = "Radio40408/radio_playlist_291093_28487_40408";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age onCreate passes when asking the manager
	 * to load the saved list.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Prefix joined to action, extra and broadcast names, for example P + "broadcast.ERROR"; the
	 * receivers and intents here must use the same joined strings.
	 */
	private static final String P = "com.mivorio.dev28487.app291093.";
	/**
	 * Static, so one helper is shared by every instance; isParentReachable is its only user here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Runs the one-second poll and the posted track info Runnables on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private RecyclerView recyclerView;
	private Playlist playlist;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private AudioService audioService;
	private boolean serviceBound;
	private BroadcastReceiver playlistManagerReceiver;
	private BroadcastReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Fetch started when dialog 3 is prepared; cancelled in onDestroy and when dialog 3 is
	 * cancelled, and nulled by clearTrackInfo.
	 */
	private TrackInfoTask trackInfoTask;
	/**
	 * Item picked from the context menu, held until dialog 3 is prepared and read there.
	 */
	private AudioItem pendingItem;
	/**
	 * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog; it stays null
	 * until dialog 2 is first created.
	 */
	private View trackInfoView;
	/**
	 * Written by the download listener, saved and restored under LastBad7Html; a live stream whose
	 * uri equals it skips the download in onPrepareDialog.
	 */
	volatile String lastBadHtml;
	/**
	 * Values shown by dialog 2; filled by showTrackInfo or the helper Runnables and listeners, and
	 * kept across recreation in the instance state bundle.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True from just before dialog 2 shows until its OK button or cancel clears it; saved with the
	 * other track info state.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset reapplied each time dialog 2 is prepared; only createTrackInfoDialog writes
	 * it, resetting it to 0.
	 */
	private int trackInfoScrollY;

	/**
	 * Binding to AudioService; the cast expects a ServiceBinder whose serviceRef holds the
	 * service.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The reference can yield null, which the check below covers.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// A service playing another screen's list keeps it; an idle one takes ours.
			if (audioService != null && playlist != null && (audioService.getPlaylist() == null || playlist.isSamePlaylist(audioService.getPlaylist()))) {
				audioService.setPlaylist(playlist);
				// Marks the service as playing for this screen type; 3 is also the PLAYER_TYPE
				// this screen sends in its intents.
				audioService.playerType = 3;
			}
			// Brings the controls up to date at once rather than waiting for the next broadcast.
			updatePlaybackUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On every connection the cache service is switched to the shared data file and then preloads
	 * this screen's own cache file.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preload("Radio40408_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
		}
	};

	/** Polls the position once a second while playing. */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// updatePlaybackUi posts this Runnable again after 1000 ms only while the service is
			// playing, so the poll stops on its own once playback pauses or stops.
			updatePlaybackUi();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40408_activity_title);

		// The controls must be inflated before the play, pause and stop lookups below; NO_ID keeps
		// the root id the radio_controls layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Restores the same keys onSaveInstanceState writes, so a recreated screen can show dialog
		// 2 again with its old values.
		if (savedInstanceState != null) {
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}

		// An expandable list comes through the manager; a plain one is built here.
		playlistExpandable = Playlist.isExpandable(this, R.array.Radio40408_track_types, R.array.Radio40408_track_files);
		// While the manager is already loading or expanding, no second request is made and the
		// list is left to arrive through the manager's broadcast.
		if (!Radio40408_PlaylistManager.isLoadingOrExpanding(this)) {
			if (playlistExpandable) {
				loadPlaylist(ONE_DAY_MILLIS);
			} else {
				// A plain list needs no manager: it is built straight from the four resource
				// arrays and shown at once.
				playlist = newPlaylistBuilder().fromResources(this, R.array.Radio40408_track_files, R.array.Radio40408_track_titles,
						R.array.Radio40408_track_descriptions, R.array.Radio40408_track_types).build();
				refreshPlaylistView();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop clears serviceBound after unbinding, so each start binds again; the flag stops a
		// second bind while a connection is live.
		if (!serviceBound) {
			Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
			// The bind intent carries player type 3, the same value set on the service once
			// connected.
			intent.putExtra(P + "extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// New receivers are created and registered on each start and unregistered in onStop, so
		// the screen hears broadcasts only while started.
		playlistManagerReceiver = new PlaylistManagerReceiver();
		IntentFilter managerFilter = new IntentFilter(Radio40408_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		managerFilter.addAction(Radio40408_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		managerFilter.addAction(Radio40408_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		managerFilter.addAction(Radio40408_PlaylistManager.BROADCAST_ERROR);
		managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);

		audioServiceReceiver = new AudioServiceReceiver();
		IntentFilter audioFilter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		audioFilter.addAction(P + "broadcast.POSITION_CHANGED");
		audioFilter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioFilter.addAction(P + "broadcast.ERROR");
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only expandable lists are saved, and not while the manager is saving or expanding, so
		// two saves of the same file are not started together.
		if (playlistExpandable && playlist != null && !Radio40408_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (serviceBound) {
			// Unbinding resets the flags so onStart binds again and the connections rebuild the
			// service references.
			unbindService(playerConnection);
			serviceBound = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		// Ends the progress poll while the screen is not visible; updatePlaybackUi restarts it.
		handler.removeCallbacks(progressRunnable);
	}

	@Override
	protected void onDestroy() {
		// Cancels any fetch still running, then drops the fetch and the pending item before the
		// activity goes.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearTrackInfo();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read back in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	/**
	 * Every list built here carries the storage key as name and this class's name as id; that id
	 * also goes into the cached-download play intent.
	 */
	private Playlist.PlaylistBuilder newPlaylistBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = STORAGE_KEY;
		builder.id = getClass().getName();
		return builder;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE, passing the age limit; the result comes back as a
	 * LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = Radio40408_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		startService(intent);
	}

	/** Rebuilds the list from the track arrays; the manager expands its station lists and saves it. */
	private void expandPlaylist() {
		// The manager's current list is replaced with a fresh list carrying this screen's name and
		// id before the expand request is sent.
		Radio40408_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
		Intent intent = new Intent(Radio40408_PlaylistManager.ACTION_EXPAND, null, this, Radio40408_PlaylistManager.class);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio40408_track_files);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio40408_track_titles);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio40408_track_descriptions);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio40408_track_types);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
		// The spinner stays in the refresh item until an EXPANDED broadcast, or an ERROR with
		// status ERROR_EXPANDING, clears it.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
	}

	private void savePlaylist() {
		// The save intent carries only the file name, so the list to save is handed to the manager
		// first.
		Radio40408_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(Radio40408_PlaylistManager.ACTION_SAVE, null, this, Radio40408_PlaylistManager.class);
		intent.putExtra(Radio40408_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		startService(intent);
	}

	private void refreshPlaylistView() {
		// The first call creates the adapter with this screen as its listeners; later calls only
		// swap the list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio40408));
		} else {
			((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Takes the manager's list, and hands it to an idle service or one playing it. */
	private void takeManagerPlaylist() {
		// Nothing changes when the manager holds no list.
		Playlist managed = Radio40408_PlaylistManager.getCurrentPlaylist();
		if (managed == null) {
			return;
		}
		playlist = managed;
		// Same rule as onServiceConnected: the service takes this list only when it has none or
		// already holds this one.
		if (audioService != null && (audioService.getPlaylist() == null || playlist.isSamePlaylist(audioService.getPlaylist()))) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
		refreshPlaylistView();
	}

	/**
	 * A loaded or expanded list is taken, a failed load starts an expansion, and only an ERROR
	 * whose status is ERROR_EXPANDING clears the refresh spinner; other errors are ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Radio40408_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				takeManagerPlaylist();
			} else if (Radio40408_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (Radio40408_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				takeManagerPlaylist();
				if (refreshMenuItem != null) {
					MenuItemCompat.setActionView(refreshMenuItem, (View) null);
				}
			} else if (Radio40408_PlaylistManager.BROADCAST_ERROR.equals(action)
					&& PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Radio40408_PlaylistManager.EXTRA_STATUS))) {
				if (refreshMenuItem != null) {
					MenuItemCompat.setActionView(refreshMenuItem, (View) null);
				}
			}
		}
	}

	/**
	 * False when the service or the list is missing; otherwise isSamePlaylist decides whether the
	 * service holds this screen's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Buttons, title and time from the service, while it plays this screen's list. */
	private void updatePlaybackUi() {
		// Any queued poll is removed first, so at most one is ever pending; returning early when
		// another list plays also ends the poll.
		handler.removeCallbacks(progressRunnable);
		if (!isPlayingThisPlaylist()) {
			return;
		}
		// Preparing counts as playing, so the pause button shows while the service prepares a
		// track.
		boolean playing = audioService.isPlaying() || audioService.getState() == AudioService.PlaybackState.Preparing;
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		// A position of -1 shows as 0:00.
		int position = audioService.getPosition();
		((TextView) findViewById(R.id.time_current)).setText(position != -1 ? TimeFormatter.format(position) : "0:00");
		if (audioService.hasTrack()) {
			((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
		}
		// Only isPlaying schedules the next poll; during Preparing the next STATE_CHANGED
		// broadcast calls this method again.
		if (audioService.isPlaying()) {
			handler.postDelayed(progressRunnable, 1000);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another screen's list are ignored, so the controls are not changed
			// for it.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String action = intent.getAction();
			// An error replaces the title with the service's message and skips the control
			// refresh.
			if ((P + "broadcast.ERROR").equals(action)) {
				((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				return;
			}
			if ((P + "broadcast.STATE_CHANGED").equals(action)
					&& AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE")) == AudioService.PlaybackState.Stopped) {
				((TextView) findViewById(R.id.track_title)).setText("");
			}
			// Rows are redrawn after every other broadcast so the playing row stays marked.
			updatePlaybackUi();
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void playTrack(int index) {
		// Ignored without a service, without a list, or for an index the list rejects.
		if (audioService == null || playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The service gets this list before the play intent, so TRACK_INDEX refers to this list.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		intent.putExtra(P + "extra.PLAYER_TYPE", 3);
		startService(intent);
		Analytics.logEvent("Radio", "Play", "Radio40408");
	}

	@Override
	public void onClick(View view) {
		// No control works until the service is bound.
		if (audioService == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Resumes at the list's current index, or at 0 when it is -1.
			playTrack(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
		} else if (id == R.id.pause) {
			startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
		} else if (id == R.id.stop) {
			startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
		} else if (id == R.id.prev || id == R.id.next) {
			// While the service plays this list the service moves the track; otherwise only the
			// list's own position moves and the rows redraw.
			if (isPlayingThisPlaylist()) {
				String action = id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction();
				startService(new Intent(action, null, this, AudioService.class));
			} else if (playlist != null) {
				if (id == R.id.next) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
				} else {
					playlist.previous();
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles: shuffle turns into sequential, anything else into shuffle, with a toast
			// naming the new state.
			boolean shuffling = playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffling ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE,
					getString(shuffling ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on));
		} else if (id == R.id.indicator_repeat && playlist != null) {
			// (ordinal + 1) % 3 steps through the first three RepeatMode constants; ordinal 2
			// gives 3 % 3 = 0, back to the first.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(playlist.repeatMode.ordinal() + 1) % 3];
			setRepeatMode(mode, getString(mode == Playlist.RepeatMode.OFF ? R.string.repeat_is_off
					: mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song : R.string.repeating_all_songs));
		}
	}

	/** Sets the mode on this list and the service's, and keeps it under PLAYLIST_MODE. */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = mode;
		}
		// commit() writes synchronously to the shared AudioActivity preferences.
		getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/** Sets the mode on this list and the service, and keeps it under REPEAT_MODE. */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat mode goes through the service's setter, while shuffle mode is written straight
		// onto the service's list.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		getSharedPreferences(P + "AudioActivity", MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id picks the action and the item id carries the row position;
			// onContextItemSelected reads both back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the row position set in onCreateTrackMenu.
		int position = menuItem.getItemId();
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		case 4:
			// Remote items share their title and uri; others share the title only.
			share(item.isRemote() ? item.title + " " + item.uri : item.title);
			return true;
		case 6:
			// The item waits in pendingItem; preparing dialog 3 starts the fetch.
			pendingItem = item;
			showDialog(3);
			return true;
		case 11:
		case 12:
			// Groups 11 and 12 both download; only 11 also builds an intent to play the track once
			// the cache is done, carrying this list's id and an intent that reloads the saved
			// list.
			if (item.isDownloadable() && !item.source.isLiveStream() && audioCacheService != null) {
				PendingIntent playIntent = null;
				if (menuItem.getGroupId() == 11) {
					// Sent by the cache once the download is done.
					Intent play = new Intent(P + "audio.action.PLAY", null, this, AudioService.class);
					play.putExtra(P + "extra.TRACK_INDEX", position);
					play.putExtra(P + "extra.PLAYER_TYPE", 3);
					play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
					play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
							Radio40408_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE), 0));
					playIntent = PendingIntent.getService(this, IdGenerator.next(), play, 0);
				}
				// The third argument is true exactly when a play intent is passed.
				audioCacheService.download(item.uri, false, playIntent != null, playIntent);
			}
			return true;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(item.uri);
			}
			return true;
		case 15:
			playTrack(position);
			return true;
		case 16:
		case 17:
			// Pause (16) and stop (17) act only on the row the service is currently playing from
			// this list.
			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				String action = menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
				startService(new Intent(action, null, this, AudioService.class));
			}
			return true;
		case 18:
			// Stops playback if this row is playing, then resets its saved progress in the cache
			// to 0.
			if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
				audioService.stopPlayback();
			}
			if (audioCacheService != null) {
				audioCacheService.setItemProgress(item.uri, 0);
			}
			recyclerView.getAdapter().notifyDataSetChanged();
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteItem(item.uri);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	private void share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
		// This screen has no jump-to-current-track item.
		menu.removeItem(R.id.goto_current_track);
		// Refresh exists only for expandable lists; if an expansion is already running, for
		// example after recreation, the spinner is shown again.
		if (playlistExpandable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (Radio40408_PlaylistManager.isExpanding(this)) {
				MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// A manual refresh always rebuilds through the manager, whatever the age of the saved
			// list.
			expandPlaylist();
			Analytics.logAction("Radio", "Refresh", null);
			return true;
		case R.id.share:
			// Shares the now playing text while the service plays this list and has a track,
			// otherwise the app's name.
			AudioItem current = isPlayingThisPlaylist() && audioService.hasTrack() ? audioService.getCurrentItem() : null;
			share(current != null ? audioService.getNowPlayingText() : AppNameResolver.getAppName(this, AppNameResolver.resolveId(this)));
			return true;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
			return true;
		case R.id.repeat_mode_off:
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			return true;
		case R.id.repeat_mode_single:
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			return true;
		case R.id.repeat_mode_all:
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			return true;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// The view is kept in trackInfoView and reused by onPrepareDialog each time the dialog
			// shows.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			// Cancelling cancels the fetch, drops the pending item and removes the dialog, so the
			// next showDialog(3) builds a new one and prepares it again.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearTrackInfo();
					removeDialog(3);
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each row hides when its value is null or empty; see showField.
		if (id == 2) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so the scroll happens after the view has laid out its content.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Preparing the progress dialog starts the fetch; its helpers end it.
			final AudioItem item = pendingItem;
			// With no pending item the error notifier is posted instead of a fetch.
			if (item == null) {
				handler.post(new TrackInfoErrorNotifier(this));
			} else if (item.source.isLiveStream()) {
				// A live stream whose uri equals lastBadHtml is shown with empty metadata and no
				// new download.
				if (item.uri.equals(lastBadHtml)) {
					showTrackInfo(item, TrackMetadata.empty());
				} else {
					trackInfoTask = new StreamInfoTask(new TrackDownloadListener(this, item));
					trackInfoTask.execute(new String[]{item.uri});
				}
			} else if (item.isAsset()) {
				try {
					// A non-empty playlist folder is prefixed: folder "a" and uri "b.mp3" open
					// "a/b.mp3".
					String name = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
					AssetFileDescriptor afd = getAssets().openFd(name);
					trackInfoTask = new AssetInfoTask(new Radio40408TrackInfoMetadataListener(this, item));
					trackInfoTask.execute(new AssetFileDescriptor[]{afd});
				} catch (IOException e) {
					// If the asset cannot be opened, the fallback is posted to show title and
					// description only.
					handler.post(new TrackInfoFallback(this, item));
				}
			} else {
				// Any other item is read through FileInfoTask by its uri.
				trackInfoTask = new FileInfoTask(new Radio40408TrackInfoMetadataListener(this, item));
				trackInfoTask.execute(new String[]{item.uri});
			}
		}
	}

	private void showField(int headingId, int lineId, int textId, String value) {
		// One visibility applies to heading, line and text: "" or null gives GONE, "x" gives
		// VISIBLE.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/** Drops the pending fetch. */
	void clearTrackInfo() {
		// Only drops the references; callers that need the task stopped cancel it first.
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The dialog's views are filled by onPrepareDialog when it shows. */
	void applyTrackInfo() {
	}

	/**
	 * Resets the scroll offset so the next dialog 2 opens at the top.
	 */
	void createTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** A stream's status (or TrackMetadata.empty() for none) in the track info dialog. */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending state is cleared at once, and the dialog work is posted to the handler.
		clearTrackInfo();
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by reference with TrackMetadata.empty(), so only that exact object
				// counts as no metadata.
				if (metadata != null && metadata != TrackMetadata.empty()) {
					String newline = System.getProperty("line.separator");
					// A non-empty description goes under the title after a blank line, for example
					// "Title", two line separators, then the description.
					if (metadata.getDescription().length() > 0) {
						trackInfoTitle = item.title + newline + newline + metadata.getDescription();
					}
					// Five lines: online or offline (any non-zero online value counts as online),
					// current and unique listeners, peak, maximum and bitrate.
					trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
							+ newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
							+ newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
							+ newline + getString(R.string.metadata_bitrate, metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				createTrackInfoDialog();
				showingTrackInfo = true;
				showDialog(2);
				// The label tells whether the uri matched lastBadHtml.
				Analytics.logAction("Radio", "Show Track Info", item.uri.equals(lastBadHtml) ? "Invalid 7.html" : "Valid 7.html");
			}
		});
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40408_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
}
