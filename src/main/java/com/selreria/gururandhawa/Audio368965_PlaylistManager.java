/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers send action intents that carry a
 * filename or string-array resource ids. A cancel intent is handled in onStartCommand on the main
 * thread, where it flags the loader and expander that the worker is using. Each status change is
 * stored both in a volatile field and in private SharedPreferences, which the static getStatus
 * helpers read. The last loaded or expanded playlist is kept in a static field, and expand and
 * save take their input from it, so they need an earlier load, expand or setCurrentPlaylist.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background.
 */
public class Audio368965_PlaylistManager extends IntentService {
	/**
	 * Actions, broadcasts and the preferences file use PREFIX, but extras use the separate
	 * EXTRA_PREFIX, so receivers must read extras through these constants and not build keys from
	 * getPrefix.
	 */
	private static final String PREFIX = "com.example.gururandhawa.Audio368965.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.example.gururandhawa.PlaylistManager";
	public static String getPrefix() {
		return PREFIX + ".";
	}

	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	public static final String BCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_ERROR = PREFIX + ".broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker writes it and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Only set if the playlist is actually loaded, not just checked to see that its file exists
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader and expander are volatile because a cancel on the main thread changes them while
	 * the worker is using them. The loader field is replaced by each load and by each save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent falls back to a 24-hour limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: accept a playlist of any age
		return intent;
	}

	public Audio368965_PlaylistManager() {
		super("Audio368965_PlaylistManager");
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		// Turns the enum name written by setStatus back into a status, or gives UNKNOWN if nothing
		// has been stored yet.
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel intent is still passed to super below, so it is queued, but
			// onHandleIntent has no branch for it and ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // While the status is SAVING the loader is writing a file and is not cancelled. Otherwise
        // a running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
		}
		super.onDestroy();
	}

    /**
	 * Invoked on the worker thread with a request to process. Only one Intent
	 * is processed at a time.
	 *
	 * @param intent The value passed to {@link Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after its
	 *               process has gone away.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 turns off the
				// age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// A null filename leads to an error broadcast with no filename extra, because
				// broadcastError adds only non-null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns, and can come from the flag,
                // the loader or the expander. It is reported as an error with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast, so receivers can get the
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist; // local copy of the shared static reference
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
                String playlistId = basePlaylist.id;
				// An id left at 0 is passed straight to getStringArray, so the intent must carry
				// all four resource ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so the save runs, and savePlaylist then
				// reports ERROR_SAVING.
				if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
                } else if (basePlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							// Load in arrays of strings
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descs = r.getStringArray(descsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// The expanded playlist takes its metadata from the base playlist, and
							// the base's folder becomes the storage key.
							expander.description = basePlaylist.description;
	                        expander.album = basePlaylist.album;
	                        expander.artist = basePlaylist.artist;
	                        expander.artwork = basePlaylist.artwork;
	                        expander.storageKey = basePlaylist.folder;

							playlist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}

				// An expansion cancelled midway is reported with the base playlist's id, which was
				// saved before expanding began.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
                } else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before any broadcast receiver hears of the
                    // expansion.
                    AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving replaces the EXPANDED status with SAVING and then with SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist is at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist basePlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, filename);
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an IOException. A
	 * cancelled loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A cancelled loader returns null with the status still LOADING, and the caller detects
		// this through loader.isCancelled.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long age = now - loader.timestamp;
				// For example, with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, the age is over the limit and the result is STALE. A timestamp later than
				// now makes the age negative, which is also stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
                playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
            return playlist;
		}
        return playlist;
	}

    /**
     * Wraps the playlist in a new loader and writes it to the file. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist basePlaylist, String filename) {
		if (basePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(basePlaylist);
            if (loader == null) {
                return;
            } else {
				try {
                    loader.write(this, filename);
                    // SAVED is set only after the write returns, so a failed write never reports
                    // success.
                    setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes the preference before
	 * returning, so getStatus sees the new value straight after this call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

    /**
     * The status extra comes from the field, so callers must call setStatus before this. The
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}
}
