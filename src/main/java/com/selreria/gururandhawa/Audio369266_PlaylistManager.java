/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file, each requested by
 * an intent action. A cancel action is caught in onStartCommand on the main thread, which is why
 * the loader, the expander and the cancel flag are volatile. Each step records its progress
 * through setStatus, both in the instance field and in a private shared-preferences entry, so that
 * static readers such as readStatus and isLoading can check it from elsewhere. Results go out as
 * local broadcasts. The static currentPlaylist carries the last loaded or expanded playlist
 * between requests and service instances.
 */
package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlist from playlist file or creates it from resources, and saves it.
 * The current status of the playlist manager is kept in the shared preferences.
 */
public class Audio369266_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.example.gururandhawa";
    /**
     * Also names the shared-preferences file that holds the "STATUS" key. Actions and broadcasts
     * build on it, so ACTION_LOAD is PACKAGE_NAME + ".Audio369266.PlaylistManager.action.LOAD".
     * Extras use the separate prefix PACKAGE_NAME + ".PlaylistManager.extra.".
     */
    private static final String PREF_NAME = PACKAGE_NAME + ".Audio369266.PlaylistManager";
    private static final String PM_PREFIX = PREF_NAME + ".";
    private static final String PM_ACTION_PREFIX = PM_PREFIX + "action.";
    private static final String PM_BROADCAST_PREFIX = PM_PREFIX + "broadcast.";
    private static final String PM_EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";

    // Actions
    public static final String ACTION_LOAD = PM_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = PM_ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = PM_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = PM_ACTION_PREFIX + "CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = PM_EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE = PM_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_FLAG = PM_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = PM_EXTRA_PREFIX + "STATUS";

    // Broadcasts
    public static final String BROADCAST_ERROR = PM_BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PM_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PM_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Assigned in onCreate and used by every broadcast, so only receivers registered with
     * LocalBroadcastManager in the same process get the results.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Replaced by each load and each save; onStartCommand and onDestroy change its state from the
     * main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Replaced by each expand request; cancelled from the main thread the same way as fileLoader.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Play status meta data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared in this instance, so later loads or expands
     * queued on the same instance also report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so a later ACTION_EXPAND or ACTION_SAVE sees the playlist set by an earlier load,
     * expand or setCurrentPlaylist, even in a new service instance.
     */
    private static Playlist currentPlaylist;

    public Audio369266_PlaylistManager() {
        // The name given to IntentService is used to name its worker thread.
        super(Audio369266_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load the playlist from a file, without any age limit.
     */
    static Intent newLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(context, Audio369266_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the age check off, because loadPlaylist only checks when maxAge >
        // 0. Without this extra, onHandleIntent would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist from playlist file specified.
     * @param maxAge in millisecs, no limit if not positive
     * @return null in case of errors.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        // Stays null for a cancelled, failed or stale load and when an exception is caught; in
        // each case except cancellation, the status says which.
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled load returns null without a status change and leaves LOADING, which
                // onHandleIntent then overwrites with CANCELLED_LOADING.
                if (fileLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileLoader.isCancelled() || fileLoader.hasFailed())
                    return null;
                if (maxAge > 0) {
                // Example: with maxAge 86400000 and a timestamp 90000000 ms old, diff exceeds
                // maxAge and the result is STALE; a timestamp later than now gives a negative diff
                // and is also STALE.
                final long diff = now - fileLoader.timestamp;
                if (diff < 0 || diff > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null; // Playlist is stale
                }
                }
                playlist = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of the playlist manager.
     * @return one of LOADING, FRESH, EXPANDING, EXPANDED, STALE, NOT_FOUND, ERROR_LOADING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING or UNKNOWN
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // Returns UNKNOWN when no status was ever stored. A stored name that matches no
                // constant makes valueOf throw IllegalArgumentException.
                final String statusStr = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Returns the prefix shared by all actions and broadcasts; extras do not start with it.
        return PM_PREFIX;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets another component choose the playlist that the next expand or save request works
        // on.
        Audio369266_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to the specified file name.
     * The current status of the playlist manager should be set to {@link PlaylistStatus#SAVING} before calling this.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name ends as ERROR_SAVING, with an error
        // broadcast that carries the file name and no playlist id.
        if (playlist == null || fileName == null || "".equals(fileName)) {setStatus(PlaylistStatus.ERROR_SAVING);broadcastError(fileName, null); return;}
        setStatus(PlaylistStatus.SAVING);
        // A loader that wraps the playlist does the writing. It replaces fileLoader, and while the
        // status is SAVING onDestroy leaves it alone.
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader != null) {
            try {
                fileLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the file name.
                final Intent intent = new Intent();
                intent.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        EXTRA_FILENAME,
                        fileName);
                broadcaster.sendBroadcast(
                        intent);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the status of the playlist manager.
     * @see {@link #status}
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, so a broadcastError on the same thread reports the new
        // status. commit writes synchronously, so readStatus in another component sees the value
        // once this returns.
        status = newStatus;
        final SharedPreferences sharedPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message for loading/expanding/saving
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(
                BROADCAST_ERROR);
        intent.addCategory(
                Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present, so receivers can tell the cause apart; the file name and
        // the playlist id are added only when they are non-null.
        intent.putExtra(
                EXTRA_STATUS,
                status.name());
        if (fileName != null)
            intent.putExtra(
                EXTRA_FILENAME,
                fileName);
        if (playlistId != null)
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        broadcaster.sendBroadcast(
                intent);
    }

    /**
     * Provides access to the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
    /**
     * Reports true for EXPANDING as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper context) { final PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    /**
     * Reports true for EXPANDING as well as SAVING.
     */
    static boolean isSaving(final ContextWrapper context) { final PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any request is handled, because every branch of onHandleIntent ends in
        // a broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Requests cancellation of a pending or running loader by setting its state. A write in
        // progress is skipped so that it is not cut short.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) // request cancel, except during SAVING
            fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) // request cancel
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while the worker is busy with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true; // Set cancelled flag to avoid any further processing after loading, for example expanding
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf(); // Stop this service immediately
        }
        // The superclass queues the intent for onHandleIntent. A cancel intent is queued too but
        // matches no branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; newLoadIntent always
                // sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // one day by default
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            else {
                Playlist playlist = loadPlaylist(fileName , maxAge);
                // Checked after the load returns, so a cancel that arrives mid-load turns the
                // result into CANCELLED_LOADING even if a playlist was read.
                if (cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist; // Set it as the current playlist
                        localIntent.putExtra(
                                EXTRA_FILENAME,
                                fileName);
                        localIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcaster.sendBroadcast(
                                localIntent);
                    }
                    return;
                }
                // A null result that was not cancelled ends here. EXTRA_STATUS then holds the
                // status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                final Intent localIntent = new Intent();
                localIntent.setAction(
                        BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(
                        EXTRA_STATUS,
                        status.name());
                localIntent.putExtra(
                        EXTRA_FILENAME,
                        fileName);
                broadcaster.sendBroadcast(
                        localIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only from the current playlist; without one it ends as
            // ERROR_EXPANDING with no id in the broadcast.
            final Playlist playlist = currentPlaylist; // Only the current playlist is expanded
            if (playlist != null) {
                Playlist expandedPlaylist = null;
                final String playlistId = playlist.id;
                // A missing id reads as 0, and getStringArray throws Resources.NotFoundException
                // for an id it cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is set and the file name is not empty. A null file name
                // still passes here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_FLAG, false);
                // A cancel that came in before this request ran stops it before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id, title and details of the current playlist,
                        // and its storage key from the playlist's folder. The four arrays are
                        // passed in this fixed order to expand, then build gives the new playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); // Reuse the playlist ID and title
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description; // Reuse the playlist details
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            expander.storageKey = playlist.folder;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion is reported with the id captured before expansion
                // started.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; currentPlaylist is then replaced before the
                    // broadcast, so receivers see the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        localIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(
                                localIntent);
                    }
                    if (saveAfterExpanding) // Save to FILENAME
                        savePlaylist(expandedPlaylist, fileName);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if nothing is set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }
}
