/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus in
 * a field and in private shared preferences, so other components can check progress through
 * readStatus and the is... helpers without a reference to this service. Results go out as local
 * broadcasts. The last loaded or expanded playlist is kept in a static field, so a later expand or
 * save works on it. A CANCEL intent is handled in onStartCommand on the main thread: it flags
 * cancellation and cancels the active loader or expander before the queued work checks for it.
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

public class Audio368974_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast goes through it, so results reach only receivers
     * registered in this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand and onDestroy read and change them on the main
     * thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance; load and expand check it after their work.
     */
    private volatile boolean cancelRequested;

    // Tracks the current Playlist instance after the load or expand operations
    // Use this instance for any subsequent expansions or saves, if applicable
    private static Playlist currentPlaylist;

    /**
     * Factory method that creates an Intent object for the Load operation
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent("com.example.gururandhawa.Audio368974.PlaylistManager.action.LOAD", null, context,
                Audio368974_PlaylistManager.class);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which runs only for
        // positive ages; the 24-hour default in onHandleIntent applies only when this extra is
        // absent.
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the load fails, is cancelled, is stale or the file is
     * missing; it sets the status for each of these cases except cancellation. The loader goes
     * into the field first, so a CANCEL or onDestroy on the main thread can mark it cancelled
     * while load() runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The time is read before load(), so the age is measured from when this request
                // started.
                long currTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING; a cancelled one leaves LOADING, and the caller
                // checks loader.isCancelled() to report cancellation.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Example: with maxAgeMillisecs of 86,400,000 and a timestamp 25 hours old, the
                // age is 90,000,000, so the result is STALE. A timestamp later than now gives a
                // negative age and is also treated as stale.
                long ageMilliSecs = currTimeMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException and would otherwise be handled as a general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when none is stored. The stored
     * name must match a PlaylistStatus constant, because valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.example.gururandhawa.Audio368974.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The name passed to IntentService names its worker thread. Status starts as UNKNOWN only in
     * memory; any persisted status is left as it is.
     */
    public Audio368974_PlaylistManager() {
        super("Audio368974_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.example.gururandhawa.Audio368974.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it outlives any single service instance and is shared with the
     * rest of the package while the process lives.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED on
     * success. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast, which leaves out FILENAME when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the loader is created keeps onDestroy from cancelling this
            // write.
            setStatus(PlaylistStatus.SAVING);

            // Need a PlaylistLoader instance to save,
            // so create one from the given playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error path below, which every other outcome
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so other components that need to know
        // can find out at any time by calling readStatus()
        SharedPreferences prefs = getSharedPreferences(
                "com.example.gururandhawa.Audio368974.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers call setStatus first to say why the operation
     * failed. Filename and id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in onHandleIntent depends on
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		/* A loader that is saving is not interrupted; any other loading
		 * and any expansion in progress are cancelled
		 * -- no need to send any broadcasts at this point, 
		 * as anything waiting to receive broadcasts should be also be gone
		 */
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked cancelled; one that has finished
            // is left as it is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Intents with any other action fall through with no effect; this includes the CANCEL
        // intent that onStartCommand passes on.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.example.gururandhawa.Audio368974.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist loadedPlaylist = null;
                String filename = workIntent
                        .getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = workIntent.getLongExtra(
                        "com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000); // default is 24 hours
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked first, so a playlist loaded just before a CANCEL is
                    // still reported as cancelled and is not stored in currentPlaylist. The
                    // expander test also counts an expansion cancelled earlier in this service
                    // instance.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only after a successful load that was
                            // not cancelled.
                            currentPlaylist = loadedPlaylist;
                            broadcast
                                    .putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
                            broadcast
                                    .putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID",
                                            loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if ("com.example.gururandhawa.Audio368974.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
                // left. With none, it fails with ERROR_EXPANDING and an error broadcast that
                // carries no id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistToExpandId = playlistToExpand.id;
                    Playlist newlyExpandedPlaylist = null;

                    // A missing resource id extra defaults to 0, which is passed to getStringArray
                    // unchanged.
                    int filesResId = workIntent.getIntExtra(
                            "com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra(
                            "com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra(
                            "com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = workIntent.getIntExtra(
                            "com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = workIntent
                            .getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME");
                    // Example: a missing FILENAME extra is null, and !"".equals(null) is true, so
                    // with SAVE_AFTER_EXPANDING set, savePlaylist runs and ends in ERROR_SAVING.
                    // An empty filename skips saving.
                    boolean saveExpandedPlaylist = !"".equals(expandedPlaylistFilename)
                            && workIntent.getBooleanExtra("com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // Check to make sure we were not asked to cancel the operation
                    if (cancelRequested) {
                        // Returning here skips expansion entirely when cancellation arrived before
                        // it started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander goes into the field before expand() runs, so a
                                // CANCEL on the main thread can reach it. Metadata is copied from
                                // the current playlist, and its folder becomes the storage key.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                        playlistToExpand.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expander.dateCreated = playlistToExpand.dateCreated;
                                    expander.storageKey = playlistToExpand.folder;
                                    newlyExpandedPlaylist = expander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it may have built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpandId);
                    } else if (newlyExpandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. currentPlaylist is replaced
                        // only below.
                        AudioService.onPlaylistExpanded(newlyExpandedPlaylist);

                        if (newlyExpandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast
                                    .setAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // From this point, later EXPAND and SAVE intents use the expanded
                            // playlist.
                            currentPlaylist = newlyExpandedPlaylist;
                            broadcast.putExtra("com.example.gururandhawa.PlaylistManager.extra.PLAYLIST_ID",
                                    newlyExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(newlyExpandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistToExpandId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.example.gururandhawa.Audio368974.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reports a missing current playlist or
                // filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        workIntent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // a load or expand is still running on the worker thread.
        if (workIntent != null
                && "com.example.gururandhawa.Audio368974.PlaylistManager.action.CANCEL".equals(workIntent.getAction())) {
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent still goes to IntentService, which queues it; onHandleIntent then
        // ignores it.
        return super.onStartCommand(workIntent, flags, startId);
    }
}
