/*
 * Drives a playlist screen: it lists audio tracks, controls playback through a bound AudioService
 * and tracks downloaded copies through a bound AudioCacheService. In onCreate the playlist is
 * either built straight from resource arrays or requested from Audio368974_PlaylistManager, whose
 * local broadcasts later swap in the loaded or expanded list. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them again. Playback
 * broadcasts update the title, seek bar, play/pause buttons and blinking time, and CacheSyncTask
 * reconciles each row's cache record with the files on disk. Row context menus lead to track info
 * dialogs, sharing, downloads, and setting a track as a ringtone, notification or alarm sound
 * after write-settings and storage permission steps.
 */
package com.selreria.gururandhawa;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and is passed three times to
 * the PlaylistAdapter built in refreshPlaylistAdapter, so row taps arrive in onItemClick and row
 * menus are built in onCreateItemContextMenu. Much of the code below reads playlistView without a
 * null check, so the layout must provide R.id.recycler.
 */
public class Audio368974 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Storage key given to every PlaylistExpander built here, both in onCreate and in
     * expandPlaylist, so the built playlists carry the same key.
     */
    private static final String PLAYLIST_ID = "Audio368974/playlist_836034_702461_368974";
    /**
     * JSON file name handed to the playlist manager for load, save and expand requests, and to
     * createLoadIntent for the download-then-play path.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio368974_playlist.json";
    /**
     * Cache name made current on the cache service when it connects; the second name is the cache
     * that gets merged into it and deleted.
     */
    private static final String AUDIO_CACHE_NAME = "audio_cache.dat";
    private static final String DOWNLOADED_CACHE_NAME = "Audio368974_cache.dat";
    /**
     * Keys in this activity's own preferences (getPreferences), separate from the shared file used
     * for shuffle and repeat. LIST_INDEX is written in savePlaybackState and read back in
     * refreshPlaylistAdapter to restore the scroll position; the other two keys are only written
     * here.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static boolean initialized = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * needRefresh decides whether the options menu keeps its refresh item; refreshProgressRunning
     * records that the progress view should start once that menu item exists. Both survive
     * recreation through the instance state bundle.
     */
    private boolean needRefresh;
    private boolean refreshProgressRunning;
    /**
     * True when the track resources can be expanded by the playlist manager; such playlists are
     * loaded, saved and expanded through that service, others are built directly in onCreate.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run of the blinker's runnable flips the current time view between visible and
     * invisible, which makes the time blink while playback is paused; stopBlinking forces it
     * visible again.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * autoPlayPending is true only for a fresh launch that did not come from a notification;
     * autoPlayTrack holds the "AutoPlayTrack" intent extra, where -1 means no track was requested.
     * Both are consumed once, either in refreshPlaylistAdapter or when the playback service
     * connects.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private Toast toast = null;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Starting value, replaced by applyThemeColors whenever a color is passed in or the toolbar
     * theme resolves.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding is set before bindService returns and serviceBound once onServiceConnected
     * runs; onStart checks both so the service is not bound twice while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Track info state: showingTrackInfo tells whether dialog 2 is up, lastFailedUrl is a live
     * stream URL for which no stream lookup starts again, infoTask is the running lookup, and
     * pendingItem is the track being looked up. pendingItem and the two flags are saved across
     * recreation.
     */
    boolean showingTrackInfo;
    volatile String lastFailedUrl;
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a new now-playing text may replace what is shown.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is torn down for
     * a configuration change, and cleared on every onPause.
     */
    private boolean stateRetained;
    /**
     * Looked up lazily in onCreate; used when share text falls back to the application name.
     */
    int appNameResId = -1;
    /**
     * Created with the activity on the main thread, so runnables posted here (track info results,
     * error messages) run on the UI thread even when the lookup callback comes from a background
     * thread.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request codes 1 to 3 are both permission request codes and selectors of the sound type in
     * requestStoragePermissionFor and onRequestPermissionsResult; 50 marks the return from the
     * system write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private LocalBroadcastManager localBroadcastManager;
    private int displayRotation = -1;
    /**
     * Content view of dialog 2; updateTrackInfo fills it from the info fields below, and
     * onSaveInstanceState reads its scroll position. The info fields are kept outside the view so
     * they survive recreation through the bundle.
     */
    private View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * A sound request waiting for permission: the request code and the playlist index. -1 in
     * either means nothing is pending. They are held here while rationale dialogs, the settings
     * screen or the system permission prompt are in front.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private AudioCacheApi pendingLoader;

    /**
     * Runs a new cache sync in place of one still running, once the cache service is bound.
     */
    private void startCacheSync() {
        // Without the cache service the task would have no records to check; the cache
        // connection's onServiceConnected calls this method again once the service is bound.
        if (audioCacheService == null)
            return;
        // cancel(true) makes isCancelled() true for the old task, whose loops stop early and whose
        // onPostExecute then skips the adapter refresh, so only the newest run redraws rows.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task is given the activity before execute because doInBackground reads the playlist
        // and both services from it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks the playlist in the background and corrects each track's cache record: saved entries
     * whose file is missing or whose caching is off are unsaved, finished downloads are saved or
     * reset, and with a playback service also play states are matched to the service's current
     * track. It returns true when any record was written, which decides the redraw in
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio368974 activity;

        /**
         * Example: an item with status DOWNLOADED, cached false, caching enabled and its file
         * present gets setSaved(url, true) and sets dirty; with the file missing it is reset to
         * NONE instead, and dirty is set either way.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false; // any download changed?
            // Reads the activity's fields from the background thread; a null playlist or a cache
            // service cleared by onStop yields false and no work.
            if (playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // The branch with a playback service also updates play states; the else branch
                // below only fixes saved and downloaded records.
                if (activity.audioService != null) {
                    // current is the service's item only when the service is playing this same
                    // list; otherwise AudioItem.empty() is compared, and isPlaylist being false
                    // already keeps the marking step further down from running.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled() is checked on each pass so a task replaced by startCacheSync
                    // or stopped in onStop ends between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean match = item.isSameTrack(current);
                        // Only tracks that already have a cache record are reconciled; tracks
                        // without one are still eligible for the current-track marking further
                        // down.
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(url);
                            // A saved entry stays saved only while caching is on and its file
                            // still exists under the service's path.
                            if (ci.cached) {
                                if (!(enabled && activity.isCachedFileAvailable(ci.fileName))) {
                                    activity.audioCacheService.setSaved(url, false);
                                    dirty = true;
                                }
                            } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (enabled && activity.isCachedFileAvailable(ci.fileName))
                                    activity.audioCacheService.setSaved(url, true);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                dirty = true;
                            }
                            CacheItem.CacheStatus status = ci.status;
                            // With auto-download on, queued tracks are passed to download()
                            // again; live streams and non-remote items are skipped.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.source.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) && (!isPlaylist || !match)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                dirty = true;
                            }
                        }
                        // The service's current track on this list takes its status from the live
                        // service state; when the service is neither playing nor paused the status
                        // is left as it is.
                        if (isPlaylist && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved and downloaded corrections run;
                    // play states are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        // Tracks without a cache record are skipped before any lookup.
                        if (!activity.audioCacheService.isDownloaded(url)) continue;
                        CacheItem ci = activity.audioCacheService.getCacheItem(url);
                        // A saved entry with caching on and its file present needs nothing; all
                        // other saved entries are unsaved below.
                        if (ci.cached) {
                            if (enabled && activity.isCachedFileAvailable(ci.fileName))
                                continue;
                            activity.audioCacheService.setSaved(url, false);
                        } else {
                            // Unsaved entries need work only when their download has finished.
                            if (ci.status != CacheItem.CacheStatus.DOWNLOADED)
                                continue;
                            if (enabled && activity.isCachedFileAvailable(ci.fileName))
                                activity.audioCacheService.setSaved(url, true);
                            else
                                activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                        }
                        // Reached only after one of the writes above; every skipped case continues
                        // before this line.
                        dirty = true;
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Runs on the UI thread. The whole list redraws, not single rows, and only when the
            // task was not cancelled and something changed.
            if (!isCancelled() && dirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five playback actions and unregistered in onStop. Each broadcast
     * is checked against the playlist the service is currently playing before any view changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a different playlist are dropped, so playing another list leaves
            // this screen's controls as they are.
            if (!isPlayingThisPlaylist()) return;

            if ("com.example.gururandhawa.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.example.gururandhawa.extra.STATE");
                // Enum valueOf throws for a null or unknown name, so the service must always send
                // the state extra with a name from PlaybackState.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Preparing:
                        // Preparing shows the pause button and resets position and time to 0:00
                        // while the new track loads.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The title is blanked on stop unless it already shows the no_track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position from the service and starts
                        // the once-a-second progress ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After every state change the rows redraw and the cache sync runs again, so row
                // status icons follow playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.example.gururandhawa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and goes to the seek bar
                    // unchanged, in the same unit as the duration set as its maximum.
                    int position = intent.getIntExtra("com.example.gururandhawa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.gururandhawa.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. While the service is stopped and the title
                // was blanked by a stop (statusText is not no_track), the new text is replaced
                // with an empty one so the title stays blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.example.gururandhawa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.gururandhawa.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
                // onStart but changes nothing here.
                String message = intent.getStringExtra("com.example.gururandhawa.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager service: loaded and expanded lists replace the
     * activity's playlist, a failed load starts an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // keepServicePlaylist is cleared when there is no service or the service holds a
            // different list, so the setPlaylist calls below only run when a service exists and
            // either has no list or the same one.
            boolean keepServicePlaylist = true;
            if ("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    keepServicePlaylist = false;
                // Modes come from the shared preferences before the swap, so the user's shuffle
                // and repeat choice carries over onto the freshly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null list from the manager leaves the current playlist and views unchanged.
                Playlist newList = Audio368974_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list first through syncServicePlaylist, which
                    // carries over the current track position, and then the adapter, the mode
                    // icons and the saved JSON are updated.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // pendingSeek is reset to 0 whenever the service is handed a list, as
                        // everywhere else in this class.
                        audioService.pendingSeek = 0;
                    }
                    // Redraws the controls for the new list, then restarts blinking when the
                    // service is paused on this same playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED or an ERROR status.
                expandPlaylist();
            } else if ("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    keepServicePlaylist = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio368974_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }
                // The refresh progress ends whether or not a new list arrived.
                hideRefreshProgress();
            } else if (!"com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything: it stops the refresh progress. Load and
                // save errors break out and do nothing; an unknown name makes valueOf throw.
                String statusStr = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Builds share text from the item's tags. Example: title "Song", artist "A", no album, year
     * "1999" and remote URI u gives "Song (A, 1999) u", which is then formatted into listening_to.
     * An item without a title uses only its URI, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String title = "";
        String artist;
        String album;
        String year;
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            title = audioItem.title;
            artist = audioItem.artist;
            album = audioItem.album;
            year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised part lists the tags that are present, separated by ", ", in the
            // order artist, album, year.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum)
                        title = title + ", " + album;
                    if (hasYear)
                        title = title + ", " + year;
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear)
                        title = title + ", " + year;
                } else if (hasYear)
                    title = title + year;
                title = title + ")";
            }
            // Remote tracks get their URI appended after a space, so the shared text points at the
            // stream or file.
            if (audioItem.isRemote()) {
                if (title.length() > 0)
                    title = title + " ";
                title = title + audioItem.uri;
            }
        } else if (audioItem != null) {
            if (audioItem.uri != null && audioItem.uri.length() > 0)
                title = audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request and index before anything else, because the answer may arrive later in a
     * dialog listener or in onRequestPermissionsResult. With the permission already granted it
     * applies the sound at once and clears the pending pair; request codes other than 1 to 3 do
     * nothing then.
     */
    private void requestStoragePermissionFor(int request, int index) {
        pendingRequestCode = request;
        pendingRequestArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own dialog explains first; OK
            // then asks with the stored code, while cancel, back or any other button clears the
            // pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which equals request unless
                                // another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Audio368974.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // Without a rationale the system prompt opens at once, and the result arrives in
                // onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            switch (request) {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton; a dismissal by back
     * or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 there is no runtime write-settings check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Asks first with the app's own dialog; OK opens the system write-settings screen for this
     * app's package and the return is handled in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE. The package URI is built from a literal, so it has to match the
     * app's package name.
     */
    private void requestWriteSettingsFor(int request, int index) {
        pendingRequestCode = request;
        pendingRequestArg = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" +
                                "com.selreria.gururandhawa"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The write-settings permission is checked again rather than trusting resultCode. If it is
     * granted and a request is still pending, the chain continues with the storage permission
     * step; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStoragePermissionFor(pendingRequestCode, pendingRequestArg);
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The index for setAsSound comes from pendingRequestArg, stored when the request began. Both
     * pending fields are cleared after every result, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stub holding the transport controls is inflated before any findViewById below, since
        // the play, pause and other buttons live in that layout.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio368974_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root has instead of giving it a new
            // one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when not already cached; each one is optional and gets a
        // click listener only when present.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The recycler view is taken as present; setHasFixedSize tells it that adapter changes do
        // not change its own size.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppDefaults.getAppNameResId(this);
        boolean gettingTrackInfo = false;
        // Restores the track info state, the title, the refresh flags and whether the list is
        // expandable; a pending lookup item means dialog 3 was open and will run its lookup again
        // when shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is armed only for a fresh launch not opened from a notification; recreation and
        // notification launches keep whatever the service is playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        boolean isLoadingOrExpanding = Audio368974_PlaylistManager.isLoadingOrExpanding(this);
        // While the playlist manager is idle, an expandable list is requested from it and a plain
        // list is built here at once; while it is busy, its broadcast will deliver the list
        // instead.
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio368974_track_types, R.array.Audio368974_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // reload right away while track info is shown or being fetched, otherwise accept a day-old copy
                long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A plain list is built synchronously from the four resource arrays; fromResources
                // returns the expander to use, so its result replaces the local.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = PLAYLIST_ID;
                expander = expander.fromResources(this, R.array.Audio368974_track_files,
                        R.array.Audio368974_track_titles,
                        R.array.Audio368974_track_descriptions,
                        R.array.Audio368974_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the expandable and refresh flags already came from the bundle, so they
            // are recomputed only on a fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio368974_track_types, R.array.Audio368974_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the refresh progress, or defers it until the
            // menu exists.
            if (Audio368974_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * color -1 means use the toolbar theme's foreground color; if the theme attribute does not
     * resolve, accentColor keeps its previous value. indicatorColor is the theme's inactive
     * variant of the accent. Play, pause, previous, next, title and times get the accent, while
     * the shuffle and repeat indicators get the inactive color until their icon methods set them
     * by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                Context themed = ThemeUtils.createThemedContext(this, tbTheme);
                color = ThemeUtils.getForegroundColor(themed);
                accentColor = color;
            }
        } else
            accentColor = color;
        indicatorColor = accentColor;
        int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            Context themed = ThemeUtils.createThemedContext(this, tbTheme);
            color = ThemeUtils.getInactiveColor(themed, accentColor);
            indicatorColor = color;
        }
        ImageView button;
        button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * The dialog's scroll position is read from the live view only while it is shown; otherwise no
     * position is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The playback service is bound with a START intent and BIND_AUTO_CREATE so it is created when
     * not running. The guards and the null checks on the receivers let onStart run again after
     * onStop without doubling bindings or registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.gururandhawa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // bindService returns whether the bind request succeeded, and that becomes cacheBound so
        // onStop only unbinds what was bound.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.broadcast.STATE_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.gururandhawa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.gururandhawa.Audio368974.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before the service connection arrives, so with no service yet the controls show the
        // idle state; onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio368974_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The sync task is cancelled before the cache service is released, since the task reads
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next updatePlaybackUi and setTrackTitle look them up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * drawableColor -1 means the toolbar gave no background color, and the controls' background is
     * then left as it is. The title color goes to applyThemeColors, where -1 again means take it
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int drawableColor, int titleColor) {
        if (drawableColor != -1) {
            toolbarColor = drawableColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and the playlist's state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        stateRetained = false;
    }

    /**
     * Cancels any running info lookup and drops the looked-up item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning here means the activity is being recreated for a configuration change, which
     * stateRetained records until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A device is treated as having phone service when no TelephonyManager is available; only an
     * explicit PHONE_TYPE_NONE counts as no phone. This gates the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368974_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Dialog 2 shows track info and keeps its content view in infoView for updateTrackInfo and
     * onSaveInstanceState; OK or cancel clear showingTrackInfo. Dialog 3 is the lookup progress;
     * cancelling it stops the task and removes the dialog so a later showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                infoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true); // so we aren't updating progress
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every showing. Dialog 2 is filled from the info fields; dialog 3 starts the
     * lookup for pendingItem, whose result later closes it and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                updateTrackInfo();
                break;
            case 3:
                final AudioItem item = pendingItem;
                // With no item to look up, a runnable posted on the handler reports that no info
                // could be fetched.
                if (item == null) {
                    if (handler != null)
                        handler.post(new Audio368974_UnableToGetTrackInfoRunnable(this));
                    return;
                }
                // A live stream is fetched only when its URL differs from lastFailedUrl. A null or
                // repeated URL shows the title and description without stream details.
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastFailedUrl(item.uri)) {
                        pendingItem = item;
                        // The stream lookup runs in the background on the item's URI; its listener
                        // receives the result for this item.
                        Downloader task = new Downloader(new Audio368974_TrackLoadListener(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream that is not fetched gets AudioInfo.empty(), which setTrackInfo
                    // treats as having no stream details.
                    onTrackInfoReceived(item, AudioInfo.empty());
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio368974_TrackInfoDialogCallback(this, item);
                    // Asset tracks are read through an asset file descriptor; all other tracks are
                    // looked up from their URI by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            // Asset paths are relative to playlist.folder when one is set.
                            // For example, "a.mp3" with folder "audio" opens "audio/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the lookup and posts a runnable with the bare item.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio368974_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Shows the info fields in dialog 2's views.
     */
    void updateTrackInfo() {
        // Nothing is filled unless dialog 2 is showing and its view exists.
        if (!showingTrackInfo || infoView == null)
            return;
        TextView text = (TextView) infoView.findViewById(R.id.title_text);
        // An empty or missing title shows the track_has_no_title text instead.
        if (text != null) {
            text.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                    : getString(R.string.track_has_no_title));
        }
        View headingView = infoView.findViewById(R.id.artist_heading);
        View lineView = infoView.findViewById(R.id.artist_line);
        text = (TextView) infoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream and description each follow the same rule: heading, divider
        // and text are shown when the value is non-empty and hidden with GONE otherwise, so empty
        // sections take no space.
        if (infoArtist != null && infoArtist.length() > 0) {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(infoArtist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
        headingView = infoView.findViewById(R.id.album_heading);
        lineView = infoView.findViewById(R.id.album_line);
        text = (TextView) infoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(infoAlbum);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
        headingView = infoView.findViewById(R.id.year_heading);
        lineView = infoView.findViewById(R.id.year_line);
        text = (TextView) infoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(infoYear);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
        headingView = infoView.findViewById(R.id.shoutcast_heading);
        lineView = infoView.findViewById(R.id.shoutcast_line);
        text = (TextView) infoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(infoShoutcast);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
        headingView = infoView.findViewById(R.id.description_heading);
        lineView = infoView.findViewById(R.id.description_line);
        text = (TextView) infoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
            if (headingView != null)
                headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(infoDescription);
                text.setVisibility(View.VISIBLE);
                // The saved scroll position is restored by a posted runnable, so it runs after the
                // description has been laid out and the scroll range exists. It only happens when
                // there is a description.
                final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        public void run() {
                            scroll.scrollTo(0, infoScrollY);
                        }
                    });
                }
            }
        } else {
            if (headingView != null)
                headingView.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    /**
     * A null URL counts as not different, so no stream lookup starts for it.
     */
    private boolean isDifferentFromLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * service's path for that name; a null or empty name gives false.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    /**
     * AudioInfo.empty() is detected by reference comparison. With stream info, a stream name "S"
     * on track "T" gives "T", two line separators and "S" as the title, and the stream section
     * lists status, current and unique listeners, peak, maximum and bitrate on five lines. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, AudioInfo info) {
        String shoutcast;
        if (info != null && info != AudioInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getStreamName().length() > 0)
                infoTitle = item.title + sep + sep + info.getStreamName();
            else
                infoTitle = item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * The lookup fields are cleared at once; the dialog work is posted to the handler so it runs
     * on the UI thread. There the progress dialog is removed, the info fields are set, the scroll
     * resets to the top, and showDialog(2) leads to onPrepareDialog filling the views.
     */
    void onTrackInfoReceived(final AudioItem item, final AudioInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends the lookup in progress: no task is pending and no item is being looked up.
     */
    void finishTrackInfoLookup() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog opens at the top for a new track.
     */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * Asks the manager service to load the saved JSON if it is at most maxAge milliseconds old; 0
     * forces a reload. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.example.gururandhawa.Audio368974.PlaylistManager.action.LOAD", null, this,
                Audio368974_PlaylistManager.class);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.example.gururandhawa.Audio368974.PlaylistManager.action.SAVE", null, this,
                Audio368974_PlaylistManager.class);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        // The intent carries only the file name; the list itself reaches the manager through
        // setCurrentPlaylist, which has to be called before the service starts.
        Audio368974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the manager a fresh list carrying this activity's storage key, id and modes, plus the
     * four resource array ids to expand into it. The manager saves after expanding and answers
     * with PLAYLIST_EXPANDED or an ERROR status, while the refresh progress runs.
     */
    private void expandPlaylist() {
        // Built with the application context, while the expander gets the activity.
        Intent intent = new Intent("com.example.gururandhawa.Audio368974.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio368974_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio368974_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368974_track_files);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368974_track_titles);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368974_track_descriptions);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368974_track_types);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on first use and afterwards only handed the new playlist. The saved
     * row position is restored, defaulting to 0.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio368974));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service. A requested track is played once
        // when the service is preparing, or paused on a different list; without a requested track,
        // track 0 is played under the same condition while autoplay is armed.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is never tried
                // twice.
                autoPlayTrack = -1;
            } else if (!autoPlayPending)
                return;
            else {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * One shared preferences file holds the shuffle and repeat modes, separate from the
     * per-activity preferences that hold scroll and playback state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.example.gururandhawa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; an unknown stored name makes valueOf throw. The fallback to
     * the playlist, then the service, then OFF is only used when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its playback state name and current index. commit writes synchronously, so the values are on
     * disk before the pause finishes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int mostVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mostVisible == RecyclerView.NO_POSITION)
                mostVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, mostVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0) return;
        playTrackAt(index);
    }

    /**
     * The item id of each entry is the row index, and the group id selects the action in
     * onContextItemSelected: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info.
     * Invalid indices get no menu entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony, as decided by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist as this activity's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void resetSeekBar() {
        // The seek bar may have been dropped in onStop, so it is looked up again before the reset.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both icons follow the stored preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the given playlist to the service, keeping the service's current track position when it plays the same list.
    private void syncServicePlaylist(Playlist newList) {
        // The current track position is carried over only when the service's list is not sameAs
        // the activity's playlist but is the same playlist as the new one. The service's index is
        // kept if it still points at the service's current item; otherwise that item is looked up
        // in the new list, first as an item and then by URI.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                if (!serviceList.sameAs(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!serviceList.isSamePlaylist(newList))
                        return;
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1)
                                index = newList.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    // An index that is not found (-1) or is out of range leaves the new list's own
                    // current index.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so rows show what the service is
                // doing.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.pendingSeek = 0;
        }
    }

    /**
     * On connect the service reference is taken from the binder and the controls are refreshed. If
     * the service already holds a non-empty list that is the same playlist, the activity adopts
     * that instance so both share one current index and state; if the service holds nothing, it
     * gets the activity's list. Autoplay then runs once.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceReference.get() can give null; the code below checks audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist listToRun = audioService.getPlaylist();
                if (listToRun != null && listToRun.size() != 0) {
                    if (playlist.isSamePlaylist(listToRun)) {
                        playlist = listToRun;
                        audioService.pendingSeek = 0;
                        // autoStart is turned off whenever the service is handed or keeps a list
                        // here; playback starts only through an explicit play action.
                        audioService.setAutoStart(false);
                        // Reads playlistView without a null check, so the recycler must exist by
                        // the time the service connects.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listToRun);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launch intent wins over autoplaying track 0, which
                // starts only when the service is stopped or paused on another list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect the service's current cache is selected, the other cache is merged into it and
     * deleted, and only then does the sync run, so it sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache(AUDIO_CACHE_NAME);
            audioCacheService.mergeAndDelete(DOWNLOADED_CACHE_NAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service reference itself is left set; only the bound flag and the pending
            // loader are cleared.
            pendingLoader = null;
        }
    };

    private void updatePlaybackUi() {
        // Looked up on every call, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls follow the service only while it plays this playlist; otherwise they
            // show the idle state with no_track.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not cached yet, no status
                    // text exists, or it shows no_track, so an error message or a blanked title is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 with the seek bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // While playing, the ticker is scheduled once a second and keeps rescheduling
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is still the one
                        // playing; the time text follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The idle state also redraws rows so they drop any playing marks.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void stopBlinking() {
        // Runs only when the time view is known; it is forced visible so the blink cannot leave it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats every 1000 ms only while the service reports playing; once it pauses or stops, the
     * next run does not reschedule.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // run it again in the near future, so we can update the display again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * The playlist's current index is set first, so the selection sticks even when nothing plays.
     * Playback needs both the adapter's item and a bound service. The play action carries the
     * index and is sent with startService, which runs the service on its own beyond the binding.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.pendingSeek = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", index);
        startService(intent);
        // Dropped so the next title update looks the view up again.
        titleView = null;
        // If the service is not bound yet, it is bound with the same play intent; the connection
        // callback then refreshes the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play sends the playlist's current index, or 0 without a playlist, after handing the
            // list to the service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local list moves and the rows redraw, and nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step showing its toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. -1 is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 downloads then plays, 12
        // downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts from
        // the beginning and 19 deletes the cached copy. A handled group returns true even when its
        // action did not run.
        Intent intent;
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound chain runs in order: write-settings permission if needed, then storage
            // permission, then setAsSound with the stored index.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(RINGTONE_REQUEST_CODE, index);
                    else
                        requestWriteSettingsFor(RINGTONE_REQUEST_CODE, index);
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(NOTIFICATION_REQUEST_CODE, index);
                    else
                        requestWriteSettingsFor(NOTIFICATION_REQUEST_CODE, index);
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionFor(ALARM_REQUEST_CODE, index);
                    else
                        requestWriteSettingsFor(ALARM_REQUEST_CODE, index);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text falls back to listening_to with the application name
                            // when the built text is empty.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppDefaults.getAppName(Audio368974.this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Set before showDialog(3), whose onPrepareDialog reads it to start the
                        // lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Only remote, non-live tracks. The play intent names the track index, playlist id,
            // manager prefix and title, plus a nested intent that reloads the playlist JSON, and
            // the cache service fires it after the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        // download the track, then start playing it
                        int requestCode = RequestCodes.next();
                        String fileTitle = audioItem.title;
                        Intent playIntent = new Intent("com.example.gururandhawa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio368974_PlaylistManager.getActionPrefix());
                        if (fileTitle != null && !fileTitle.isEmpty())
                            playIntent.putExtra("com.example.gururandhawa.extra.TITLE", fileTitle);
                        Intent loadIntent = Audio368974_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                        playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the service bound the download is queued directly; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent dlIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(dlIntent);
                            }
                            return true;
                        }
                        // getService returned no PendingIntent, so the download is not started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                        // Same split as above: a direct call when bound, otherwise a DOWNLOAD
                        // intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent dlIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
                        dlIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", false);
                        startService(dlIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                return true;
            case 16:
                // Pause and stop only act on the service's current track of this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.pendingSeek = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.pendingSeek = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshPlaylist = false;
                    // On the current track the service seeks to 0 and its stored progress is
                    // reset; on any other track only the stored progress under its track key is
                    // reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.pendingSeek = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                        refreshPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackKey(index), 0);
                        refreshPlaylist = true;
                    }
                    if (refreshPlaylist) {
                        // update icons on all visible rows
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Direct call when bound, otherwise a DELETE intent naming the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent dlIntent = new Intent("com.example.gururandhawa.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        dlIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
                        startService(dlIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose action did not run also end here, so the menu event still counts as
        // handled.
        return true;
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with the accent; SEQUENTIAL and any other
     * mode set the shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, the active modes use the accent color, and
     * OFF uses the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button;
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is set and reshuffled first. The service's list gets the same mode, and when
     * turning shuffle on it is shuffled again only when there is no local list or hasSameOrder
     * reports a different order, so a list that already matches the local one keeps that order.
     * The mode is then saved and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || !serviceList.hasSameOrder(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode, the local list through its field, and the
     * preferences store it for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setTrackTitle(String newTitle) {
        // Stored even when no view exists, so the text survives in instance state and in the
        // comparisons with no_track.
        statusText = newTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newTitle);
    }

    /**
     * Without the menu item yet, refreshProgressRunning stays true so onCreateOptionsMenu starts
     * the progress later; once the action view is expanded the flag is false, since nothing is
     * deferred any more.
     */
    private void showRefreshProgress() {
        boolean state = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            state = false;
        }
        refreshProgressRunning = state;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressRunning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when visible, and removed from the menu
        // otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while needRefresh is set; a progress deferred by
        // showRefreshProgress starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressRunning)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle and repeat submenu check marks come from the stored preferences each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The view is looked up lazily and cached; no view means the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this list; in every other case the play button
        // shows instead.
        boolean visible = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and so are
     * ringtones on a device without phone service; otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio368974.this, SetRingtoneService.class);
                        intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.gururandhawa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone types are accepted; any other type throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Items that break out of the switch, such as the shuffle entries, fall through to the base
     * class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track's row; without one, says so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistAdapter
            // can restore it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat entries only act when a playlist exists; otherwise they go on to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.share:
                // With a service track, the text is listening_to with the now-playing title, plus
                // a space and the URI for remote items. Otherwise the playlist's current item is
                // described, and when all of this is empty the application name is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                            AppDefaults.getAppName(Audio368974.this, appNameResId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(mediaIntent);
                }
                return true;
            default:
                break;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of stacking
     * messages; empty or null messages show nothing.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Only expandable playlists react: the ad refreshes, an EXPANDED status from the manager
     * triggers a new expansion, and a SAVED status reloads the JSON if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio368974_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }
}
