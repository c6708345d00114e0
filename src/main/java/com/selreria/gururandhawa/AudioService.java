/*
 * Plays one Playlist through a MediaPlayer that is made anew for each track, taking the sound from
 * an asset, a downloaded cache file or the track's uri. Start intents drive it (play, pause, stop,
 * previous, next). MediaPlayer and audio-focus callbacks move it between the PlaybackState values,
 * and setState copies each change into the playlist, a local broadcast and the foreground
 * notification. Playlist managers reach the running instance through the static onPlaylistLoaded,
 * which can also finish an auto-play request that arrived before its playlist was held.
 */
package com.selreria.gururandhawa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist through MediaPlayer, moves through it by its shuffle and repeat
 * modes, and tells the screens what it does by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	/**
	 * Preparing lasts from play() making the player until onPrepared starts it; Stopped is the
	 * only state that takes the service out of the foreground.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.example.gururandhawa.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/** The cache file whose downloaded tracks are played from their files. */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running service, which the playlist managers' calls reach. */
	private static AudioService instance;

	/** A position to seek to once the next track is prepared, in milliseconds. */
	int pendingSeek;
	/** Resume when audio focus comes back after a short loss. */
	private boolean autoStart;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True from onPrepared until releasePlayer; getPosition, getDuration, seekTo and resume touch
	 * the player only while it holds.
	 */
	private boolean prepared;
	/** A playlist the cache's auto-play asked for, and its track, until its manager loads it. */
	private String pendingPlaylistId;
	/**
	 * The index handed to play() once the pending playlist arrives; -1 makes play() pick the first
	 * track in play order.
	 */
	private int pendingTrack;
	/**
	 * Main-thread handler; onPlaylistLoaded runs on a manager's worker thread and posts the
	 * playback start through it.
	 */
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Set under the class lock that the static synchronized onPlaylistLoaded also takes, so a
		// worker thread sees it set or cleared.
		synchronized (AudioService.class) {
			instance = this;
		}
		// Channels exist from Android O on, and this one must exist before setState posts a
		// foreground notification on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// Cleared before the player is released, so no manager call reaches a service that is
		// going away.
		synchronized (AudioService.class) {
			instance = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action, so no branch runs.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// -1 when the intent names no track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The cache's auto-play for a playlist this service does not hold: its manager
				// loads it and onPlaylistLoaded() plays the track.
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				try {
					if (load != null) load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent leaves nothing to wait for, so the pending id is
					// dropped.
					pendingPlaylistId = null;
				}
			} else if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
				// A paused player asked for the same track, or for none, carries on where it
				// stopped instead of preparing again.
				resume();
			} else {
				// Any other case, even a play request for the track already playing, prepares that
				// track afresh.
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// previous() moves the playlist's current index and play() prepares whatever index it
			// lands on.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// When advance returns false nothing changes and the current track keeps playing.
			if (playlist.advance(Playlist.AdvanceTrigger.MANUAL)) play(playlist.getCurrentIndex());
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Called by a playlist manager on its worker thread with a playlist it has just loaded or
	 * expanded: when it is the one playing, it takes over the playing track as its current one;
	 * when the cache's auto-play waits for it, it is played.
	 */
	static synchronized void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (playlist == null || playlist.id == null || service == null) return;
		// A fresh copy of the playing playlist takes over the playing track's index and the
		// service's state, so its screen shows the same position.
		if (service.playlist != null && playlist.id.equals(service.playlist.id)) {
			playlist.setCurrentIndex(playlist.indexOf(service.playlist.getCurrentItem()));
			playlist.playbackState = service.state;
		}
		// A null pendingPlaylistId makes equals return false, so nothing is played.
		if (playlist.id.equals(service.pendingPlaylistId)) {
			service.pendingPlaylistId = null;
			// The playlist switch and play() run on the main thread; pendingTrack is read when the
			// runnable runs, not when it is posted.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.setPlaylist(playlist);
					service.play(service.pendingTrack);
				}
			});
		}
	}

	/**
	 * Expansion hands over a playlist the same way a load does.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/** Plays the playlist's track at index, or its first in play order for none. */
	private void play(int index) {
		// A missing or empty playlist leaves any current player untouched.
		if (playlist == null || playlist.size() == 0) return;
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else {
			// Resetting to -1 lets advance choose the first track, e.g. play(7) on a five-track
			// list.
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceTrigger.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		// Only one MediaPlayer exists at a time, and audio focus is given up until resume asks for
		// it again.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is announced before the data source is set, so screens see it even when fail()
		// follows at once.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			// Looked up on every play, so a map registered later is used; null while none is
			// registered.
			AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist's folder; a null or empty folder means
				// the assets root.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				// The asset lies inside the package file, so the player gets the descriptor with
				// its offset and length; the descriptor is closed once handed over.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (item.isCacheable() && cache != null && cache.isInCache(item.uri) && new File(cache.getPath(item.uri)).exists()) {
				// Only a remote track with a cache entry whose file still exists plays from disk;
				// otherwise it streams from its uri.
				player.setDataSource(cache.getPath(item.uri));
			} else {
				// Files, uncached remote tracks and live streams all reach MediaPlayer as a path
				// or URL.
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError carries on.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset (IOException) and a bad player state or argument (RuntimeException)
			// both end in fail().
			fail(e.getMessage());
		}
	}

	private void pause() {
		// Only a playing track pauses, so a focus loss during Preparing changes nothing.
		if (state != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void resume() {
		// Before onPrepared there is nothing to start; onPrepared calls back here once ready.
		if (player == null || !prepared) return;
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		setState(PlaybackState.Playing);
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
		// Lets the system end the service once no screen is bound to it.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) player.release();
		player = null;
		// Cleared with the player, so getPosition and getDuration give -1 and resume does nothing
		// until the next onPrepared.
		prepared = false;
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
	}

	private void fail(String message) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		AudioItem item = getCurrentItem();
		// The track's title and the message go to the unable_to_play format, each empty when
		// missing.
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
			getString(R.string.unable_to_play, item != null ? item.title : "", message != null ? message : "")));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek asked for before preparation is applied now and cleared so it happens once; 0
		// needs no seek.
		if (pendingSeek > 0) mp.seekTo(pendingSeek);
		pendingSeek = 0;
		// A prepared track starts at once, asking for audio focus first.
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When advance gives no next track, playback stops and the service ends.
		if (playlist.advance(Playlist.AdvanceTrigger.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The codes become the message, e.g. what 1 and extra 2 give "(1, 2)"; returning true
		// keeps MediaPlayer from also calling onCompletion.
		fail("(" + what + ", " + extra + ")");
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			// Cleared after a gain, so one short loss resumes playback once.
			if (autoStart) resume();
			autoStart = false;
		} else {
			// A transient or ducking loss of a playing track arms autoStart; a permanent loss
			// disarms it. Every loss pauses.
			autoStart = focusChange != AudioManager.AUDIOFOCUS_LOSS && state == PlaybackState.Playing;
			pause();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Mirrored into the playlist, so code that holds only the playlist sees the same state.
		if (playlist != null) playlist.playbackState = newState;
		// PLAYER_TYPE is 0 in every state broadcast this service sends.
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
		if (newState == PlaybackState.Stopped) {
			// Removes the notification along with the foreground status.
			stopForeground(true);
			return;
		}
		// A tap opens the playing screen, which the playlist's id names.
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Calling again with the same id replaces the notification; setOnlyAlertOnce keeps each
		// update silent, and the icon shows pause only while paused.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
			.setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentText(playlist.title)
			.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
			.setOnlyAlertOnce(true)
			.build());
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, like the cache services' replies.
		broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}

	public Playlist getPlaylist() { return playlist; }

	/**
	 * Only swaps the reference; the player keeps its current track until the next play().
	 */
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

	public PlaybackState getPlaybackState() { return state; }

	public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }

	/** The playing track's title, or its uri when it has none; empty for no track. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null) return "";
		// A track titled "" or null shows its uri, e.g. a stream URL.
		return item.title != null && !item.title.isEmpty() ? item.title : item.uri;
	}

	/**
	 * True from play() until the player is released, including while Preparing.
	 */
	public boolean hasTrack() { return player != null; }

	/** In milliseconds; -1 for none. */
	public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

	/** In milliseconds; -1 when unknown. */
	public int getDuration() { return prepared ? player.getDuration() : -1; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isStopped() { return state == PlaybackState.Stopped; }
	public boolean isPreparing() { return state == PlaybackState.Preparing; }
	/**
	 * Checked only while a player exists; true only for a LIVE_STREAM source.
	 */
	public boolean isStreaming() { return hasTrack() && getCurrentItem().source.isLiveStream(); }

	public void seekTo(int position) {
		// Before preparation the position is kept for onPrepared and no POSITION_CHANGED is sent.
		if (!prepared) {
			pendingSeek = position;
			return;
		}
		player.seekTo(position);
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
	}

	/**
	 * Decides whether the next audio-focus gain resumes playback.
	 */
	public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

	/**
	 * Without a playlist the modes read as SEQUENTIAL and OFF.
	 */
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Ignored while no playlist is held.
		if (playlist != null) playlist.repeatMode = mode;
	}

	/**
	 * The actions onStartCommand handles, for screens that build start intents.
	 */
	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }
	public String getNextAction() { return ACTION_NEXT; }
}
