/*
 * Plays one fixed playlist through AudioService: the list is built from resource arrays at once or
 * through Audio369266_PlaylistManager, and because the list and the service arrive in either
 * order, both setPlaylist and onServiceConnected end in syncWithService. Service broadcasts redraw
 * the controls and, on a state change, the rows and cache states; manager broadcasts replace the
 * list or start a new expansion. A row's info entry stores pendingItem and shows dialog 3, whose
 * preparation starts a lookup; the lookup's callback fills the trackInfo fields and shows dialog
 * 2. CacheSyncTask brings cache entries in line with the rows.
 */
package com.selreria.gururandhawa;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for its own playlist. It binds AudioService and AudioCacheService while started,
 * asks its playlist manager for the list when the list is expandable, and listens to their local
 * broadcasts between onStart and onStop. Dialog 2 is the track info, dialog 3 the lookup's progress.
 */
public class Audio369266 extends AndromoActivity
		implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * The file the playlist manager loads the expanded list from and saves it to.
	 */
	private static final String PLAYLIST_FILE = "Audio369266_playlist.json";
	/**
	 * Serves both as the expander's storage key and as the asset folder that an asset item's uri
	 * is opened under in startTrackInfoLookup.
	 */
	private static final String STORAGE_KEY = "Audio369266/playlist_836034_702461_369266";
	/**
	 * Prefix of AudioService's actions, broadcasts and extras, as in AUDIO + "broadcast.ERROR".
	 */
	private static final String AUDIO = "com.example.gururandhawa.";
	/**
	 * Prefix of the extras SetRingtoneService is given in startSetRingtone.
	 */
	private static final String RINGTONE = "com.example.gururandhawa.SetRingtoneService.";
	/**
	 * Request code of the system write-settings screen; it is kept apart from the storage
	 * permission request, whose code is the sound type.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	// Context menu groups; the ringtone types are groups too.
	private static final int MENU_INFO = 6;
	/**
	 * Groups 6 and 8 share one switch with the RingtoneManager type groups in
	 * onContextItemSelected, so none of these values may match another.
	 */
	private static final int MENU_SHARE = 8;

	/**
	 * Contents of dialog 2, written by the lookup callbacks and read by updateTrackInfo;
	 * onSaveInstanceState keeps them as a six-string array in this order.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should show; set just before showDialog(2) and cleared by its OK button
	 * or by cancelling it.
	 */
	boolean showingTrackInfo;
	/** The live stream whose last lookup failed; it is not fetched again. */
	volatile String lastFailedUrl;
	/**
	 * Dialog 2's scroll offset, read from the live view on save and reset to 0 by
	 * prepareTrackInfoDialog for each new track.
	 */
	int trackInfoScrollY;
	/** The item of a lookup in progress, saved so a recreated screen restarts it. */
	AudioItem pendingItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled or the screen is
	 * destroyed, and cleared by finishTrackInfoLookup.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Inflated in onCreateDialog(2); until then updateTrackInfo returns at once, and the fields
	 * reach the view when the dialog is first prepared.
	 */
	private View trackInfoView;

	/**
	 * Created on the main thread, so everything posted to it, such as lookup results, runs there.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcaster;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The results of bindService, so onStop unbinds only a connection that was made.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting another.
	 */
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private PlaylistAdapter adapter;
	private LinearLayoutManager layoutManager;
	/**
	 * Whether the list comes from the playlist manager; decided once in onCreate, it also decides
	 * whether the refresh menu item exists.
	 */
	private boolean playlistExpandable;
	/**
	 * Kept even before the menu exists, so onCreateOptionsMenu can show an expansion that is
	 * already running.
	 */
	private boolean refreshing;
	/**
	 * Null when the list is not expandable or the menu has not been created yet.
	 */
	private MenuItem refreshMenuItem;
	/** The track that auto-play plays once the list and the service are there; -1 for none. */
	private int autoPlayTrack = -1;
	/** The sound type and row of a set-sound request waiting for a permission. */
	private int soundType;
	private int soundPosition;
	/**
	 * The toolbar theme's foreground colour and its inactive form, used to tint the shuffle and
	 * repeat buttons.
	 */
	private int activeColor;
	private int inactiveColor;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton shuffleButton;
	private ImageButton repeatButton;

	/**
	 * Posted by refreshPlaybackUi one second ahead while the service plays, so the controls redraw
	 * once a second.
	 */
	private final Runnable progressRunnable = this::refreshPlaybackUi;
	// Blinks the current time while paused.
	private final Blinker blinker = new Blinker(() -> currentTimeView.setVisibility(currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE));

	/**
	 * Connecting runs syncWithService, which does nothing until the list is there too, then draws
	 * the controls.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder is taken to be a ServiceBinder whose serviceReference holds the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			syncWithService();
			refreshPlaybackUi();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// Points the cache service at the shared cache file, passes this screen's own cache
			// file to mergeAndDelete, then runs the first sync.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio369266_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Manager broadcasts are handled even while the service plays another list; all other
			// broadcasts count only when it plays this one.
			if (action.startsWith(Audio369266_PlaylistManager.getActionPrefix())) {
				onPlaylistManagerBroadcast(action, intent);
			} else if (!isPlayingThisPlaylist()) {
				// Another playlist's playback does not drive this screen.
			} else if (action.equals(AUDIO + "broadcast.ERROR")) {
				// An error from the service replaces the track title with its message.
				titleView.setText(intent.getStringExtra(AUDIO + "extra.ERROR_MESSAGE"));
			} else {
				refreshPlaybackUi();
				if (action.equals(AUDIO + "broadcast.STATE_CHANGED")) {
					// A state change can move the current row and its cache state, so the rows
					// redraw and the cache is synced again.
					adapter.notifyDataSetChanged();
					startCacheSync();
				}
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base's onCreate calls setContentView() and sets up the toolbar, so the views below
		// exist from here on.
		super.onCreate(savedInstanceState);
		broadcaster = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio369266_activity_title);
		final ViewStub stub = findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// The stub is swapped for the controls layout before any control is looked up.
		stub.inflate();
		titleView = findViewById(R.id.track_title);
		currentTimeView = findViewById(R.id.time_current);
		totalTimeView = findViewById(R.id.time_total);
		seekBar = findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		playButton = findViewById(R.id.play);
		pauseButton = findViewById(R.id.pause);
		shuffleButton = findViewById(R.id.indicator_shuffle);
		repeatButton = findViewById(R.id.indicator_repeat);
		for (final int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			findViewById(id).setOnClickListener(this);
		}
		final Context toolbarContext = ThemeUtils.createThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
		activeColor = ThemeUtils.getForegroundColor(toolbarContext);
		inactiveColor = ThemeUtils.getInactiveColor(toolbarContext, activeColor);
		// Needs both colours and both mode buttons, so it comes after they are set.
		updateModeIcons();

		final RecyclerView playlistView = findViewById(R.id.recycler);
		playlistView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		// Row clicks and context menus come back to this screen through onItemClick and
		// onCreateItemContextMenu.
		playlistView.setAdapter(adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio369266));

		if (savedInstanceState != null) {
			// Reads back, in the same order, the six strings that onSaveInstanceState wrote.
			final String[] info = savedInstanceState.getStringArray("TrackInfo");
			trackInfoTitle = info[0];
			trackInfoArtist = info[1];
			trackInfoAlbum = info[2];
			trackInfoYear = info[3];
			trackInfoShoutcast = info[4];
			trackInfoDescription = info[5];
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A saved lookup item is started again when the restored progress dialog is prepared.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
		} else if (!getIntent().getBooleanExtra("fromNotification", false)) {
			// A first start that the notification did not open plays once.
			autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", 0);
		}

		// An expandable list comes from its manager: loaded from its file, or expanded and saved
		// when there is none; the broadcast brings it. Any other list is built from the arrays.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio369266_track_types, R.array.Audio369266_track_files);
		// Picks up an expansion the manager is already running, so the refresh item can show it.
		refreshing = Audio369266_PlaylistManager.isExpanding(this);
		if (!playlistExpandable) {
			// A fixed list is built at once from the four arrays; setPlaylist's sync does nothing
			// yet, as the service is bound only in onStart, so onServiceConnected syncs it later.
			setPlaylist(newExpander().fromResources(this, R.array.Audio369266_track_files, R.array.Audio369266_track_titles,
					R.array.Audio369266_track_descriptions, R.array.Audio369266_track_types).build());
		} else if (!Audio369266_PlaylistManager.isLoading(this)) {
			// A recreated screen takes the saved list at any age.
			startService(Audio369266_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE)
					.putExtra(Audio369266_PlaylistManager.EXTRA_MAX_AGE, savedInstanceState == null ? 86400000L : 0L));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listens to five service broadcasts and four manager broadcasts while the screen is
		// started; onStop unregisters the receiver.
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
			filter.addAction(AUDIO + "broadcast." + name);
		}
		filter.addAction(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio369266_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.registerReceiver(receiver, filter);
		// AudioService is bound with its start action; both bindings create their service when
		// needed and are undone in onStop.
		serviceBound = bindService(new Intent(AUDIO + "audio.action.START", null, this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Draws the idle controls until the service connects, since audioService is null at this
		// point.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		broadcaster.unregisterReceiver(receiver);
		// Only what bindService accepted is unbound, then both services are nulled so that later
		// calls find them missing.
		if (serviceBound) {
			unbindService(serviceConnection);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
		}
		serviceBound = false;
		cacheBound = false;
		audioService = null;
		audioCacheService = null;
		// A cancelled AsyncTask skips onPostExecute, so a stopped screen's rows are not redrawn by
		// it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// Stops the once-a-second redraw and the paused blink while the screen is not shown.
		seekBar.removeCallbacks(progressRunnable);
		blinker.stop();
	}

	@Override
	protected void onDestroy() {
		// The lookup must not report into a destroyed screen; a recreated one starts it again.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read only while the dialog's view is up; otherwise the last stored
		// offset is saved.
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription });
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUrl);
	}

	//
	// PLAYLIST
	//
	private Playlist.PlaylistExpander newExpander() {
		// Each expander carries this screen's storage key and its class name as playlist id, both
		// for the fixed list and for the one given to the manager.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = STORAGE_KEY;
		expander.playlistId = getClass().getName();
		return expander;
	}

	/** Shows a new list with the stored play modes and shares it with the service. */
	private void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
		// The modes come from the preferences before shuffle(), so a stored SHUFFLE mode reorders
		// a new list straight away.
		playlist.shuffleMode = getShuffleMode();
		playlist.repeatMode = getRepeatMode();
		playlist.shuffle();
		adapter.setPlaylist(playlist);
		// Either the service gets this list or this screen takes the service's copy, as
		// syncWithService decides.
		syncWithService();
	}

	/**
	 * Shares one list with the service: the service's own when it holds this list, this screen's
	 * when it holds none or an older copy of it. Then auto-play plays the "AutoPlayTrack", or the
	 * first track unless the service plays, or is paused on this list.
	 */
	private void syncWithService() {
		if (audioService == null || playlist == null) {
			return;
		}
		final Playlist held = audioService.getPlaylist();
		final boolean same = playlist.isSamePlaylist(held);
		// When both hold the same list, the service's object replaces this screen's, so the two
		// share one current index and one order.
		if (same) {
			playlist = held;
			adapter.setPlaylist(playlist);
		} else if (held == null || held.size() == 0 || TextUtils.equals(held.id, playlist.id)) {
			audioService.setPlaylist(playlist);
		}
		// As && binds tighter than ||, auto-play runs when the intent names a track, when the
		// service is stopped, or when it is paused on another list; for example, autoPlayTrack 0
		// from the default while the service plays another list plays nothing.
		if (autoPlayTrack >= 0 && (getIntent().hasExtra("AutoPlayTrack") || audioService.isStopped() || audioService.isPaused() && !same)) {
			playTrack(autoPlayTrack);
		}
		// Cleared after the first sync with the service, so auto-play happens at most once.
		autoPlayTrack = -1;
	}

	/** The manager expands the arrays again into the list, saves it to its file and broadcasts it. */
	private void expandPlaylist() {
		// A list built from the bare expander becomes the manager's current list before the
		// manager is started to expand it.
		Audio369266_PlaylistManager.setCurrentPlaylist(newExpander().build());
		startService(new Intent(Audio369266_PlaylistManager.ACTION_EXPAND, null, this, Audio369266_PlaylistManager.class)
				.putExtra(Audio369266_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio369266_track_files)
				.putExtra(Audio369266_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio369266_track_titles)
				.putExtra(Audio369266_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio369266_track_descriptions)
				.putExtra(Audio369266_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio369266_track_types)
				.putExtra(Audio369266_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audio369266_PlaylistManager.EXTRA_SAVE_FLAG, true));
		// The refresh item's action view stays expanded until BROADCAST_PLAYLIST_EXPANDED or
		// BROADCAST_ERROR arrives.
		setRefreshing(true);
	}

	private void onPlaylistManagerBroadcast(final String action, final Intent intent) {
		// A load or an expansion replaces the list only when the manager holds one; only an
		// expansion ends refreshing.
		if (action.equals(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_LOADED) || action.equals(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)) {
			if (Audio369266_PlaylistManager.getCurrentPlaylist() != null) {
				setPlaylist(Audio369266_PlaylistManager.getCurrentPlaylist());
				refreshPlaybackUi();
			}
			if (action.equals(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED)) {
				setRefreshing(false);
			}
		} else if (action.equals(Audio369266_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)) {
			// With no saved list the arrays are expanded and saved, so a first run goes load, not
			// loaded, expand, expanded.
			expandPlaylist();
		} else if (action.equals(Audio369266_PlaylistManager.BROADCAST_ERROR)) {
			setRefreshing(false);
			toast(getString(R.string.Audio369266_playlist_error, intent.getStringExtra(Audio369266_PlaylistManager.EXTRA_STATUS)));
		}
	}

	private void setRefreshing(final boolean on) {
		refreshing = on;
		// The flag is stored even without a menu item; onCreateOptionsMenu applies it later.
		if (refreshMenuItem != null && on) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}

	//
	// PLAYBACK
	//
	private boolean isPlayingThisPlaylist() {
		// False while the service or the list is missing, so callers that pass it may use
		// audioService.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(final int index) {
		if (audioService == null || playlist == null) {
			return;
		}
		// Hands the service this list first, so the index names one of its rows, sets pendingSeek
		// to 0 and turns auto start off, then sends the play action with the index.
		audioService.setPlaylist(playlist);
		audioService.pendingSeek = 0;
		audioService.setAutoStart(false);
		startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class).putExtra(AUDIO + "extra.TRACK_INDEX", index));
	}

	private void sendToService(final String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	/**
	 * Shows the service's track, times, seek bar and Pause while it plays this list, Play when
	 * paused (the time blinks) and the idle controls otherwise; it runs again each second while
	 * playing.
	 */
	private void refreshPlaybackUi() {
		// Without an active track every value falls to 0: the bar is disabled, both times show
		// TimeFormat.format(0) and Play is visible.
		final boolean active = isPlayingThisPlaylist() && audioService.hasTrack();
		final int position = active ? audioService.getPosition() : 0;
		final int duration = active ? audioService.getDuration() : 0;
		final boolean paused = active && audioService.isPaused();
		seekBar.setEnabled(active);
		// Math.max keeps the bar's maximum and progress at 0 or above when the service reports a
		// negative position or duration.
		seekBar.setMax(Math.max(duration, 0));
		seekBar.setProgress(Math.max(position, 0));
		currentTimeView.setText(TimeFormat.format(position));
		totalTimeView.setText(TimeFormat.format(duration));
		titleView.setText(active ? audioService.getNowPlayingText() : getString(R.string.no_track));
		playButton.setVisibility(active && !paused ? View.GONE : View.VISIBLE);
		pauseButton.setVisibility(active && !paused ? View.VISIBLE : View.GONE);
		// Any pending tick is dropped first, so at most one redraw is queued.
		seekBar.removeCallbacks(progressRunnable);
		if (paused) {
			blinker.start();
		} else {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Only a playing state schedules the next tick; paused or stopped ends the chain until a
		// later redraw.
		if (active && audioService.isPlaying()) {
			seekBar.postDelayed(progressRunnable, 1000L);
		}
	}

	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.play:
				if (playlist != null) {
					// Play goes through playTrack at the list's current index.
					playTrack(playlist.getCurrentIndex());
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					sendToService(audioService.getPauseAction());
				}
				break;
			case R.id.prev:
			case R.id.next:
				// The service moves through this list while it plays it; otherwise only the
				// list's current track moves.
				if (isPlayingThisPlaylist()) {
					sendToService(view.getId() == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
				} else if (playlist != null && view.getId() == R.id.prev) {
					playlist.previous();
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				}
				// Rows redraw after the move, as the current index may have changed.
				adapter.notifyDataSetChanged();
				break;
			case R.id.indicator_shuffle:
				setShuffleMode(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);
				break;
			case R.id.indicator_repeat:
				// Moves to the next repeat mode in declaration order and wraps from the last back
				// to the first; the ordinal-indexed arrays in setRepeatMode and
				// onPrepareOptionsMenu follow the same order.
				setRepeatMode(Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % Playlist.RepeatMode.values().length]);
				break;
		}
	}

	@Override
	public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
		// Only user drags move playback, and only on this list; the service seeks on each change
		// during the drag, not once on release.
		if (fromUser && isPlayingThisPlaylist()) {
			audioService.seekTo(progress);
			currentTimeView.setText(TimeFormat.format(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(final SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(final SeekBar bar) {
	}

	//
	// SHUFFLE AND REPEAT, kept in the preferences the screens share
	//
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.gururandhawa.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Modes are stored by enum name, and valueOf accepts only a name that matches a constant.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** The list, which the service shares while it plays it, takes the mode: shuffle makes a new order, sequential restores it. */
	private void setShuffleMode(final Playlist.ShuffleMode mode) {
		// commit() writes synchronously, so updateModeIcons below reads the new value.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			playlist.shuffle();
		}
		updateModeIcons();
		toast(getString(mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
	}

	private void setRepeatMode(final Playlist.RepeatMode mode) {
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		if (playlist != null) {
			// Unlike shuffle, a repeat change leaves the list's order as it is.
			playlist.repeatMode = mode;
		}
		updateModeIcons();
		// The three strings are picked by ordinal, in the order off, one track, all tracks.
		toast(getString(new int[] { R.string.repeat_is_off, R.string.repeating_current_song, R.string.repeating_all_songs }[mode.ordinal()]));
	}

	private void updateModeIcons() {
		// Shuffle is tinted active only in SHUFFLE; repeat shows the repeat-one icon for ONE_TRACK
		// and is tinted inactive only when OFF.
		shuffleButton.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
		final Playlist.RepeatMode repeatMode = getRepeatMode();
		repeatButton.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		repeatButton.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
	}

	//
	// MENUS
	//
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		// Only an expandable list can be refreshed.
		refreshMenuItem = playlistExpandable ? menu.findItem(R.id.refresh) : null;
		if (refreshMenuItem == null) {
			menu.removeItem(R.id.refresh);
		}
		// Reapplies a refresh state that was set before the menu existed.
		setRefreshing(refreshing);
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the radio items matching the stored modes each time the menu opens.
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		menu.findItem(new int[] { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all }[getRepeatMode().ordinal()]).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				expandPlaylist();
				return true;
			case R.id.share:
				// Prefers the service's current item whenever it has a track, even one from
				// another list, then this list's current item; with neither, the shared text is
				// built from the app's name.
				share(audioService != null && audioService.hasTrack() ? audioService.getCurrentItem() : playlist != null ? playlist.getCurrentItem() : null);
				return true;
			case R.id.goto_current_track:
				// A current index of -1 means the list has no current track.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					toast(getString(R.string.no_current_track));
				}
				return true;
			case R.id.stop:
				if (audioService != null) {
					sendToService(audioService.getStopAction());
				}
				return true;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
				return true;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
				return true;
			case R.id.repeat_mode_off:
				setRepeatMode(Playlist.RepeatMode.OFF);
				return true;
			case R.id.repeat_mode_single:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
				return true;
			case R.id.repeat_mode_all:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		final AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item == null) {
			return;
		}
		// The item id carries the row.
		menu.setHeaderTitle(item.title);
		// All five entries carry the same row, so onContextItemSelected needs only the group to
		// choose an action.
		menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
		menu.add(RingtoneManager.TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		menu.add(RingtoneManager.TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(RingtoneManager.TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
		// A missing list or a row without an item switches on -1, which matches no group and falls
		// through to the base.
		switch (item != null ? menuItem.getGroupId() : -1) {
			case MENU_INFO:
				// The progress dialog's preparation starts the lookup for pendingItem.
				pendingItem = item;
				showDialog(3);
				return true;
			case MENU_SHARE:
				share(item);
				return true;
			case RingtoneManager.TYPE_RINGTONE:
			case RingtoneManager.TYPE_NOTIFICATION:
			case RingtoneManager.TYPE_ALARM:
				// Here the group is the RingtoneManager type itself and the item id is the row.
				setSound(menuItem.getGroupId(), menuItem.getItemId());
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/** Shares "listening to" the item's title, tags and, for a remote one, uri; the app's name for none. */
	private void share(final AudioItem item) {
		// The app's name from its label resource, kept as the text when item is null.
		String text = AppDefaults.getAppName(this, AppDefaults.getAppNameResId(this));
		if (item != null) {
			final StringBuilder tags = new StringBuilder();
			for (final String tag : new String[] { item.artist, item.album, item.year }) {
				if (!TextUtils.isEmpty(tag)) {
					tags.append(tags.length() > 0 ? ", " : "").append(tag);
				}
			}
			// For title "Song", artist "A", an empty album and year "B" on a remote item, the text
			// is "Song (A, B)" followed by a space and the uri; an empty title gives the uri
			// alone.
			text = TextUtils.isEmpty(item.title) ? item.uri
					: item.title + (tags.length() > 0 ? " (" + tags + ")" : "") + (item.isRemote() ? " " + item.uri : "");
		}
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
		startActivity(Intent.createChooser(send, null));
	}

	private void toast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	//
	// RINGTONE, NOTIFICATION SOUND, ALARM
	//
	/** Asks for "modify system settings", then storage permission, as needed; each answer comes back here. */
	private void setSound(final int type, final int position) {
		// Stored because the permission answers come later, in onActivityResult or
		// onRequestPermissionsResult, which resume from these fields.
		soundType = type;
		soundPosition = position;
		// On API 23 and up the write-settings grant comes first; the storage check is reached only
		// once it is held.
		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
			confirm(R.string.write_settings_permission_request,
					() -> startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), REQUEST_WRITE_SETTINGS));
		} else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			startSetRingtone();
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			confirm(R.string.file_save_permission_request, this::requestStoragePermission);
		} else {
			requestStoragePermission();
		}
	}

	private void requestStoragePermission() {
		// The request code is the sound type, which onRequestPermissionsResult compares with
		// soundType.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
	}

	private void confirm(final int message, final Runnable onOk) {
		// Cancel only closes the dialog; the stored request is not resumed.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
				.setNegativeButton(android.R.string.cancel, null)
				.create()
				.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The grant is read from the settings, not from resultCode.
		if (requestCode == REQUEST_WRITE_SETTINGS && Settings.System.canWrite(this)) {
			// Runs the checks again, which now go on to the storage permission.
			setSound(soundType, soundPosition);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result, as for an interrupted request, is ignored like a refusal.
		if (requestCode == soundType && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startSetRingtone();
		}
	}

	/** SetRingtoneService copies the track to storage and sets it; what cannot be set is refused with its message. */
	private void startSetRingtone() {
		// Reads the row stored by setSound, so the list must still be set.
		final AudioItem item = playlist.getItem(soundPosition);
		// Any type other than ringtone or notification is labelled as an alarm.
		final String label = getString(soundType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
				: soundType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
		// Refusals are checked in order: no mounted storage, then a live stream, then a ringtone
		// on a device without a phone radio.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			toast(getString(R.string.unable_to_set_no_external_storage, label));
		} else if (item.source.isLiveStream()) {
			toast(getString(R.string.unable_to_set_live_stream, label));
		} else if (soundType == RingtoneManager.TYPE_RINGTONE
				&& ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			toast(getString(R.string.unable_to_set_ringtone_on_wifi));
		} else {
			startService(new Intent(this, SetRingtoneService.class)
					.putExtra(RINGTONE + "AUDIO_ITEM", item)
					.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder)
					.putExtra(RINGTONE + "RINGTONE_TYPE", soundType));
		}
	}

	//
	// TRACK INFO
	//
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 3) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling stops the lookup, clears its item so it is not restored, and removes the
			// dialog so the next showDialog(3) builds and prepares it again.
			progress.setOnCancelListener(dialog -> {
				if (pendingTask != null) {
					pendingTask.cancel(true);
				}
				finishTrackInfoLookup();
				removeDialog(3);
			});
			return progress;
		}
		if (id == 2) {
			// The view is kept in trackInfoView so that updateTrackInfo and onSaveInstanceState
			// can reach it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// OK and cancel both clear showingTrackInfo, which onPrepareDialog checks before
			// refilling the view.
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
					.setOnCancelListener(dialog -> showingTrackInfo = false)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled each time it is shown, which covers its first showing, when
		// trackInfoView was still null.
		if (id == 2 && showingTrackInfo) {
			updateTrackInfo();
		} else if (id == 3) {
			// Also when the progress dialog is restored after recreation.
			startTrackInfoLookup();
		}
	}

	/**
	 * The track-info step: a live stream's status page, or an asset's or a remote file's tags, for
	 * pendingItem; a live stream whose last lookup failed shows its own title and description.
	 */
	private void startTrackInfoLookup() {
		final AudioItem item = pendingItem;
		if (item == null) {
			// Results are posted rather than run, so they act only after showDialog(3) has
			// returned; with no item pending the lookup ends in TrackInfoFailedRunnable.
			handler.post(new TrackInfoFailedRunnable(this));
		} else if (item.source.isLiveStream() && item.uri.equals(lastFailedUrl)) {
			handler.post(new ShowTrackInfoRunnable(this, item));
		} else if (item.source.isLiveStream()) {
			final Downloader downloader = new Downloader(new AudioInfoListener(this, item));
			// Each started task is kept in pendingTask so that a cancel or onDestroy can stop it.
			pendingTask = downloader;
			downloader.execute(item.uri);
		} else if (item.isAsset()) {
			try {
				// The asset lies under STORAGE_KEY; an IOException while opening it falls back to
				// the title and description alone.
				final AssetFileDescriptor file = getAssets().openFd(STORAGE_KEY + "/" + item.uri);
				final AssetInfoTask task = new AssetInfoTask(new TrackInfoDialogCallback(this, item));
				pendingTask = task;
				task.execute(file);
			} catch (IOException e) {
				handler.post(new ShowTrackInfoRunnable(this, item));
			}
		} else {
			final RemoteInfoTask task = new RemoteInfoTask(new TrackInfoDialogCallback(this, item));
			pendingTask = task;
			task.execute(item.uri);
		}
	}

	/** A live stream's status page, or AudioInfo.empty() for a lookup that failed; comes on the fetch's thread. */
	void onTrackInfoReceived(final AudioItem item, final AudioInfo info) {
		handler.post(() -> {
			finishTrackInfoLookup();
			// The check is by reference, so only the instance AudioInfo.empty() returns counts as
			// a failed lookup.
			if (info == AudioInfo.empty()) {
				new TrackInfoFailedRunnable(this).run();
				return;
			}
			final String newLine = System.getProperty("line.separator");
			removeDialog(3);
			prepareTrackInfoDialog();
			// With a stream name, the title becomes the item's title, a blank line and the name;
			// for "Radio" and "Live" it is "Radio", two line separators, then "Live".
			trackInfoTitle = info.getStreamName().length() > 0 ? item.title + newLine + newLine + info.getStreamName() : item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			// The status block has five lines: online for a non-zero status and offline for 0,
			// then current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoDescription = item.description;
			updateTrackInfo();
			// Set before showDialog(2) so that onPrepareDialog refills the view.
			showingTrackInfo = true;
			showDialog(2);
		});
	}

	void finishTrackInfoLookup() {
		// Clearing pendingItem keeps a later save from restarting a finished or cancelled lookup.
		pendingTask = null;
		pendingItem = null;
	}

	/** A new track's info starts at the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Shows the trackInfo fields in the info dialog, each section only when it has text, scrolled to trackInfoScrollY. */
	void updateTrackInfo() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle) ? getString(R.string.track_has_no_title) : trackInfoTitle);
		// texts and sections pair by index: a section's heading, line and text are hidden when its
		// text is empty, so with only the year empty the three year views are GONE.
		final String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
		final int[][] sections = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text }, { R.id.album_heading, R.id.album_line, R.id.album_text },
				{ R.id.year_heading, R.id.year_line, R.id.year_text }, { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		for (int i = 0; i < texts.length; i++) {
			for (final int id : sections[i]) {
				trackInfoView.findViewById(id).setVisibility(TextUtils.isEmpty(texts[i]) ? View.GONE : View.VISIBLE);
			}
			((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
		}
		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
		// Posted so the offset applies after layout; the lambda reads trackInfoScrollY when it
		// runs, so a reset made right after this call still takes effect.
		scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
	}

	//
	// CACHE
	//
	private void startCacheSync() {
		// Needs both the cache service and a list; it runs when the cache service connects and on
		// each state change.
		if (audioCacheService == null || playlist == null) {
			return;
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.execute();
	}

	/**
	 * Brings each row's cache entry in line with its file and the player: a kept file that is gone
	 * is dropped, a finished download is kept, a queued one is downloaded when the settings allow,
	 * and the current track shows how it plays.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Taken on the main thread when the task is built, so the loop keeps its own references
		 * after onStop nulls the screen's fields.
		 */
		private final AudioCacheService cache = audioCacheService;
		private final AudioService player = audioService;
		private final Playlist list = playlist;
		/**
		 * The current item is taken only while the service plays this list; otherwise current is
		 * null.
		 */
		private final AudioItem current = isPlayingThisPlaylist() ? audioService.getCurrentItem() : null;

		@Override
		protected Boolean doInBackground(final Void... none) {
			final boolean cacheEnabled = CacheSettings.isCachingEnabled();
			boolean changed = false;
			for (int i = 0; i < list.size() && !isCancelled(); i++) {
				final AudioItem item = list.getItem(i);
				final boolean isCurrent = item.isSameTrack(current);
				if (cache.isDownloaded(item.uri)) {
					final CacheItem entry = cache.getCacheItem(item.uri);
					final CacheItem.CacheStatus status = entry.status;
					// An entry counts as kept only with caching enabled, a non-empty file name and
					// an existing file at the cache path.
					final boolean kept = cacheEnabled && entry.fileName.length() > 0 && new File(cache.getPath(entry.fileName)).exists();
					// A saved entry that is no longer kept is unsaved; a finished download is
					// saved when kept and reset to NONE when not.
					if (entry.cached && !kept) {
						cache.setSaved(item.uri, false);
						changed = true;
					} else if (!entry.cached && status == CacheItem.CacheStatus.DOWNLOADED) {
						if (kept) {
							cache.setSaved(item.uri, true);
						} else {
							cache.setStatus(item.uri, CacheItem.CacheStatus.NONE);
						}
						changed = true;
					}
					// These checks use the status read before the changes above.
					if (status == CacheItem.CacheStatus.QUEUED && CacheSettings.isAutoDownloadEnabled() && item.isCacheable()) {
						cache.download(item.uri);
					} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && !isCurrent) {
						cache.setStatus(item.uri, CacheItem.CacheStatus.STOPPED);
						changed = true;
					}
				}
				// The current row shows the player's state even without a download entry: PAUSED,
				// or else STREAMING or PLAYING.
				if (isCurrent && (player.isPlaying() || player.isPaused())) {
					cache.setStatus(item.uri, player.isPaused() ? CacheItem.CacheStatus.PAUSED
							: player.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					changed = true;
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(final Boolean changed) {
			// Rows redraw only when some entry changed.
			if (changed) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	//
	// The track-info step's callbacks (the other two are AudioInfoListener and TrackInfoFailedRunnable)
	//
	static final class ShowTrackInfoRunnable implements Runnable {

		final Audio369266 owner;
		final AudioItem item;

		ShowTrackInfoRunnable(final Audio369266 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		/**
		 * Resets the scroll before filling the fields, so the dialog opens at the top with only
		 * the title and description.
		 */
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.finishTrackInfoLookup();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = this.item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;
			owner.updateTrackInfo();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

	}

	/**
	 * Fills dialog 2 from tags read by a task, with empty artist, album and year when the task
	 * yields null.
	 */
	static final class TrackInfoDialogCallback implements TrackInfoCallback {

		final Audio369266 owner;
		final AudioItem item;
		
		TrackInfoDialogCallback(final Audio369266 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info) {
			// Dialog 3 is removed before dialog 2 is shown.
			owner.removeDialog(3);
			owner.finishTrackInfoLookup();
			owner.trackInfoTitle = this.item.title;
			if (info != null) {
				owner.trackInfoArtist = info.artist;
				owner.trackInfoAlbum = info.album;
				owner.trackInfoYear = info.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = this.item.description;

			// The fields must be set before updateTrackInfo reads them.
			owner.updateTrackInfo();

			owner.showingTrackInfo = true;
			// Resetting the scroll after updateTrackInfo still works, because the posted scroll
			// reads the offset later.
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}

	}
}
