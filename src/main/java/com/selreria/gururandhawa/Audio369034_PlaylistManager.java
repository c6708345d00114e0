/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Each step's status is written to private shared preferences, and each outcome is
 * announced through local broadcasts. onHandleIntent dispatches on the intent action: a load goes
 * through loadPlaylist, while save and expand work on the static loadedPlaylist, which a
 * successful load or expand replaces. onStartCommand handles the cancel action on the main thread,
 * flagging cancellation and stopping the current loader or expander, so those fields are volatile.
 * Other components read progress through the static status queries instead of the service
 * instance.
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
 * An {@link IntentService} subclass for loading and saving playlist files in a background thread.
 * Call startService with an Intent with action ACTION_LOAD to load a playlist; action ACTION_SAVE
 * to save the playlist; ACTION_EXPAND to expand the loaded playlist; and ACTION_CANCEL to cancel
 * any loading/expanding going on.
 *
 * The current status is persisted in shared preferences - access via static methods of this class.
 */
public class Audio369034_PlaylistManager extends IntentService {
    /**
     * Key for the playlist file name, used in load and save requests and in the loaded,
     * not-loaded, saved and error broadcasts.
     */
    static final String LOAD_INTENT_FILENAME_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; a value of 0 or less turns off the age check in
     * loadPlaylist.
     */
    static final String LOAD_INTENT_MAX_AGE_MILLISECS_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.example.gururandhawa.Audio369034.PlaylistManager";

    /**
     * Every action and broadcast name below starts with the string returned by getActionPrefix, so
     * receivers can match them by that prefix.
     */
    private static final String ACTION_LOAD = "com.example.gururandhawa.Audio369034.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.example.gururandhawa.Audio369034.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.example.gururandhawa.Audio369034.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.example.gururandhawa.Audio369034.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.ERROR";

    /**
     * Carries status.name() in the not-loaded and error broadcasts.
     */
    private static final String STATUS_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.STATUS";

    private static final String EXPAND_FILES_RESID_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_TITLES_RESID_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_DESCRIPTIONS_RESID_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_TRACK_TYPES_RESID_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Same key string as LOAD_INTENT_FILENAME_EXTRA, so both constants read and write the same
     * extra.
     */
    private static final String EXPAND_SAVETO_FILENAME_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.FILENAME";
    private static final String EXPAND_SAVE_AFTER_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_ID_EXTRA = "com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance; successful loads and expands write it, and save
     * and expand read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Created in onCreate, which runs before any onHandleIntent call; every broadcast is sent
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

	public Audio369034_PlaylistManager() {
		super("Audio369034_PlaylistManager");
	}

    /**
     * Creates an intent that starts this service to load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String masterPlaylistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio369034_PlaylistManager.class);
        intent.putExtra(LOAD_INTENT_FILENAME_EXTRA, masterPlaylistFileName);
        // A max age of 0 makes loadPlaylist accept a playlist of any age.
        intent.putExtra(LOAD_INTENT_MAX_AGE_MILLISECS_EXTRA, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf would throw for a stored string that
     * is not a constant name, but setStatus only stores names.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(val);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.gururandhawa.Audio369034.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and below as saving, because an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on failure, cancellation or staleness, leaving ERROR_LOADING, NOT_FOUND or
     * STALE in status, or LOADING after a cancel, for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String masterPlaylistFileName, final long maxPlaylistAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, masterPlaylistFileName);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check the playlist's age
                    long playlistAge = (loadStartTime - loader.timestamp);
                    if (maxPlaylistAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

	/**
	 * Handles any action intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String masterPlaylistFileName = intent.getStringExtra(LOAD_INTENT_FILENAME_EXTRA);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxPlaylistAgeMilliSecs = intent.getLongExtra(LOAD_INTENT_MAX_AGE_MILLISECS_EXTRA, 86400000L);
                // Sends an error broadcast without a filename extra when the name is null.
                if (masterPlaylistFileName == null || "".equals(masterPlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(masterPlaylistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(masterPlaylistFileName, maxPlaylistAgeMilliSecs);
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than a not-loaded broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(masterPlaylistFileName, null);
                    } else if (playlist != null) {
                        // successfully loaded a playlist
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;  // this gets returned by static getLoadedPlaylist
                            broadcast.putExtra(LOAD_INTENT_FILENAME_EXTRA, masterPlaylistFileName);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // playlist could not be loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whichever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(STATUS_EXTRA, status.name());
                        broadcast.putExtra(LOAD_INTENT_FILENAME_EXTRA, masterPlaylistFileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(LOAD_INTENT_FILENAME_EXTRA));
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is the last playlist loaded or expanded; without one the request
                // fails with ERROR_EXPANDING.
                Playlist templatePlaylist = loadedPlaylist;

                // the playlist ID is needed for the cancel/error broadcasts
                String templatePlaylistId = null;
                Playlist expandedPlaylist = null;

                if (templatePlaylist != null) {
                    templatePlaylistId = templatePlaylist.id;
                    boolean shouldSave = false;
                    // Each id must name a string-array resource, because Resources.getStringArray
                    // throws for an id that does not exist, including the default 0.
                    int filesResId = intent.getIntExtra(EXPAND_FILES_RESID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(EXPAND_TITLES_RESID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RESID_EXTRA, 0);
                    int typesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RESID_EXTRA, 0);
                    String saveToFileName = intent.getStringExtra(EXPAND_SAVETO_FILENAME_EXTRA);
                    // A null name passes this test and can set shouldSave, but savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(saveToFileName)) {
                        shouldSave = intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXTRA, false);
                    }
                    // Checked before any resource is read, so a cancel that arrived earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Copies the template's metadata onto the expander, so the built
                            // playlist keeps the template's id, title, description, author,
                            // category, version and folder.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = templatePlaylist.description;
                                expander.author = templatePlaylist.author;
                                expander.category = templatePlaylist.category;
                                expander.version = templatePlaylist.version;
                                expander.storageKey = templatePlaylist.folder;
                                expandedPlaylist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a result, in case expand returned a
                    // playlist after cancel() was called.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // now broadcast via local broadcast manager
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the template, so later save or expand requests act on the
                            // expanded playlist.
                            loadedPlaylist = expandedPlaylist;  // this gets returned by static getLoadedPlaylist
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // savePlaylist rewrites the status to SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, saveToFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, so a
        // running load or expand can be cancelled.
        if (intent != null && Audio369034_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by setting its state field directly, while the expander
                // is cancelled through its cancel method.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels pending or running work.
            stopSelf();
        }

        // The cancel intent is still handed to super and queued, but onHandleIntent matches no
        // branch for it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a PlaylistLoader built around the playlist, which replaces the loader field
     * so a later cancel or onDestroy reaches this writer.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the expand path calls this without going through the SAVE branch.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) {
            return;
        }
        try {
            // Any IOException from the write leaves ERROR_SAVING and sends an error broadcast
            // instead of the saved broadcast.
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(LOAD_INTENT_FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * state.
     */
    private void broadcastError(String filename, String templatePlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            broadcast.putExtra(LOAD_INTENT_FILENAME_EXTRA, filename);
        if (templatePlaylistId != null)
            broadcast.putExtra(PLAYLIST_ID_EXTRA, templatePlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader in the middle of a save is left alone, so a write is not cancelled when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Cancels an expansion that is still pending or running when the service goes away.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
