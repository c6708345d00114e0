/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus to a volatile field and also to private shared preferences under "STATUS", so the
 * static status queries can read the last persisted value from any context. The loaded or expanded
 * playlist is kept in the static currentPlaylist, and EXPAND and SAVE read it, so a successful
 * LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is handled in onStartCommand
 * on the calling thread and marks the service, the loader and the expander as cancelled while the
 * worker may still be busy.
 */
package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio369232_PlaylistManager extends IntentService {
	/**
	 * Static, so one service instance can set it and a later instance in the same process can
	 * still read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand, which handles CANCEL, runs on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only CANCEL sets this flag, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio369232_PlaylistManager() {
		super("Audio369232_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.example.gururandhawa.Audio369232.PlaylistManager.action.LOAD", null,
				context, Audio369232_PlaylistManager.class);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 makes loadPlaylist accept the stored copy however old it is. An intent that
		// leaves this extra out gets the one-day default in onHandleIntent instead.
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the reader is cancelled or fails, when the stored copy is stale, or on any
	 * I/O error. Only a cancelled reader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newList = null;

		// The loader is stored in a field so that onStartCommand and onDestroy can mark it
		// cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load. For example, a timestamp 3,600,000 ms before
				// now gives an age of 3,600,000, which the default limit of 86,400,000 accepts. A
				// timestamp later than now gives a negative age, which is STALE whenever the limit
				// is positive.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Sets ERROR_LOADING on failure, and the next check then skips the age test, so
				// the method returns null.
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// A non-positive maximum age accepts any stored playlist.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						newList = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(newList);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException f) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newList;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				"com.example.gururandhawa.Audio369232.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Returns UNKNOWN when no status has been stored. A stored name that matches no
			// constant makes valueOf throw IllegalArgumentException.
			if (prefs.contains("STATUS")) {
				currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return currentStatus;
	}

	public static String getActionPrefix() {
		// This prefix matches the start of every action string this class builds.
		return "com.example.gururandhawa.Audio369232." + "PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		// A null playlist or a null or empty filename skips the write, and the method ends in
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the playlistLoader field. Because status is SAVING here, onDestroy will
			// not mark this loader cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);

					// SAVED is persisted before the broadcast is sent, so a receiver that calls
					// getStatus sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction("com.example.gururandhawa.Audio369232." + "PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
					saved = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			// The status is set first, so the error broadcast carries ERROR_SAVING in its status
			// extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it. commit writes synchronously,
		// so getStatus from another component sees the new value once this returns.
		status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(
				"com.example.gururandhawa.Audio369232.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.gururandhawa.Audio369232." + "PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.gururandhawa.Audio369232.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked. A missing or empty filename
				// then replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. The check covers the service
					// flag, the loader, and any expander still held in its field.
					if (cancelled
							|| playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("com.example.gururandhawa.Audio369232."
									+ "PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is replaced before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = newPlaylist;
							localIntent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent localIntent = new Intent();
						localIntent.setAction("com.example.gururandhawa.Audio369232." +
								"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						localIntent.putExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.example.gururandhawa.Audio369232.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				// EXPAND works only from a playlist that is already current. Without one it sends
				// an error broadcast with no filename and no playlist id.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist newPlaylist = null;

				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				}

				// Each id must name a string-array resource. A missing extra gives 0, and
				// getStringArray rejects 0 with Resources.NotFoundException.
				final int filesResourceId = intent.getIntExtra(
						"com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra(
						"com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResourceId = intent.getIntExtra(
						"com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResourceId = intent.getIntExtra(
						"com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename with the flag set still
				// leads to savePlaylist, which ends in ERROR_SAVING.
				final boolean isSave = "".equals(filename) ? false : intent
						.getBooleanExtra(
								"com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// Only a CANCEL that arrived before this point is caught here. A CANCEL during
				// expansion is caught by the isCancelled check after expand returns.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
								sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.dateCreated = sourcePlaylist.dateCreated;
							// The source playlist's folder becomes the expander's storageKey.
							playlistExpander.storageKey = sourcePlaylist.folder;
							newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is broadcast. An optional save follows, which
						// overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction("com.example.gururandhawa.Audio369232."
									+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = newPlaylist;
							localIntent.putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}

						if (isSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.example.gururandhawa.Audio369232.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again when its inputs are valid. A null currentPlaylist
				// or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a CANCEL takes effect while onHandleIntent is still
		// busy. onHandleIntent itself has no branch for CANCEL.
		if (intent != null
				&& "com.example.gururandhawa.Audio369232.PlaylistManager.action.CANCEL".equals(intent
				.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through its cancel method.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
