/*
 * Shows one audio playlist in a RecyclerView under a bar of music controls, and drives playback by
 * handing the playlist to a bound AudioService and sending it intents with play, pause, stop,
 * previous and next actions. Audio369034_PlaylistManager loads, expands and saves the playlist in
 * the background and answers through local broadcasts, which PlaylistManagerReceiver turns into a
 * new playlist field. A bound AudioCacheService keeps per-track download state, and CacheSyncTask
 * reconciles that state with the playlist and the player. onCreate builds the playlist or requests
 * it, and onStart binds both services and registers the receivers, which onStop undoes. When the
 * player connects, the activity reconciles its playlist with the service's and runs any pending
 * autoplay.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Main Audio activity.
 */
public class Audio369034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /** Resource id of the app name, -1 if not set */
    int appNameResId = -1;

    /** Checks whether the parent activity is reachable */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    /** Background color of the music controls */
    private int toolbarColor;

    /** Local broadcast manager instance */
    private LocalBroadcastManager localBroadcastManager;

    /** The list view used to display the playlist */
    protected RecyclerView listView;

    /** The layout manager used with the list view */
    protected LinearLayoutManager layoutManager;

    /** Playlist to be played */
    private Playlist playlist;

    /** AudioCacheService instance */
    private AudioCacheService cacheService;

    /** Indicates the cache service is bound */
    private boolean cacheBound;

    /** Cleared when the cache service disconnects */
    private AudioCacheApi pendingLoader;

    /** Current error message or current track title */
    private String statusText;

    /** Color to use when an item is active or selected */
    private int activeColor = -536870913;

    /** Color to use when an item is inactive or unselected */
    private int inactiveColor = -536870913;

    /** Indicates the service is bound */
    private boolean serviceBound = false;

    /** Indicates a bind request is pending */
    private boolean bindPending = false;

    /** AudioService instance */
    private AudioService audioService;

    /** Indicates that the ringtone context menu item is enabled */
    private boolean ringtoneEnabled = true;

    /** Indicates that the notification sound context menu item is enabled */
    private boolean notificationEnabled = true;

    /** Indicates that the alarm sound context menu item is enabled */
    private boolean alarmEnabled = true;

    /** Indicates that the share context menu item is enabled */
    private boolean shareEnabled = true;

    /** Indicates the share options menu item is shown as an action */
    private boolean shareShowAsAction = true;

    /** Indicates the playlist is expandable */
    private boolean playlistExpandable;

    /** Indicates a non-configuration instance is being retained */
    private boolean retainingInstance;

    /** Indicates the blink timer "on" state */
    private boolean blinkOn = false;

    /** The handler used to post work to the main thread */
    private final Handler handler = new Handler();

    /** The SeekBar used to display and control playback progress */
    private SeekBar progressBar;

    /** The TextView used to display the current time */
    private TextView currentTimeView;

    /** The TextView used to display the total time */
    private TextView totalTimeView;

    /** The TextView used to display the current track title */
    private TextView trackTitleView;

    /** The play button */
    private ImageButton playButton;

    /** The pause button */
    private ImageButton pauseButton;

    /** The toast instance currently being displayed, null if not set */
    private Toast toast = null;

    /** Display rotation when the activity was created, -1 if not set */
    private int lastRotation = -1;

    /** Track index to autoplay when the service connects */
    private int autoPlayTrack = -1;

    /** Indicates autoplay is in progress, but service is not yet connected */
    private boolean autoPlayPending;

    /** The MenuItem used to show the refresh progress bar, or null if not available */
    private MenuItem refreshItem;

    /** Indicates the last requested state of the refresh progress bar, true->animating */
    private boolean refreshSpinning;

    /** Indicates a playlist refresh is needed to initialize the playlist */
    private boolean needRefresh;

    /** Item whose track info is being fetched */
    private AudioItem pendingItem;

    /** Task to fetch audio track info */
    TrackInfoTask trackInfoTask;

    /** Last feed URL for which load failed */
    volatile String lastFailedUrl;

    /** Indicates a track info dialog is being displayed */
    boolean showingTrackInfo;

    /** Title for display in track info dialog after rotation or restore */
    String trackInfoTitle;

    /** Album for display in track info dialog after rotation or restore */
    String trackInfoAlbum;

    /** Artist for display in track info dialog after rotation or restore */
    String trackInfoArtist;

    /** Year for display in track info dialog after rotation or restore */
    String trackInfoYear;

    /** Shoutcast status for display in track info dialog after rotation or restore */
    String trackInfoShoutcast;

    /** Description for display in track info dialog after rotation or restore */
    String trackInfoDescription;

    /** View inflated for track info dialog */
    private View trackInfoView;

    /** Scroll position of the track info description */
    int trackInfoScrollY;

    /** Current player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Intent receiver for service status updates */
    private AudioServiceReceiver audioServiceReceiver;

    /** Intent receiver for playlist manager status updates */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Intent receiver for set ringtone service status updates */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Current request permission request code, -1 if not pending */
    private int pendingPermissionCode = -1;

    /** Current selected track to process after permissions are granted, -1 if not pending */
    private int pendingTrackIndex = -1;

    /** AsyncTask that syncs the cache states of the playlist items */
    private CacheSyncTask cacheSyncTask;

    /** Cache service connection handler */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service has been established.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the
            // AudioCacheService; a binder of any other type makes this cast throw
            // ClassCastException.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // onStart also sets this flag, from the return value of bindService, so it is true
            // while a bind is in flight as well as after the connection is made.
            cacheBound = true;

            // audio_cache.dat is selected as the current cache before the activity's own cache
            // file is merged into it, so the merged entries land in the shared cache.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio369034_cache.dat");
            // The sync is started from here because startCacheSync returns at once while
            // cacheService is null, and this is the first point where it is set.
            startCacheSync();
        }

        /**
         * Called when the connection with the service has been
         * unexpectedly disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference here; onStop is the place that nulls it, which is
            // also where the unbind happens.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /** Player service connection handler */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when the connection with the service has been established.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is unwrapped the same way as for the cache service. updateControls reads
            // audioService, so it must run after this assignment and the flag below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null) {
                // A paused track of this playlist makes the title blink, so the paused state stays
                // visible after the activity comes back from the background.
                if (isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // The service may already hold a playlist from an earlier session, for example after a
            // rotation or a start from the notification.
            if (playlist != null && audioService != null) {
                Playlist startPlaylist = audioService.getPlaylist();
                if (startPlaylist != null && startPlaylist.size() != 0) {
                    // If the service's list is the same playlist, the activity adopts the
                    // service's instance, so both sides share its current index, shuffle order and
                    // playback state.
                    if (playlist.isSamePlaylist(startPlaylist)) {
                        playlist = startPlaylist;
                        // A zero pendingSeek and a disabled autostart keep the handover from
                        // jumping to a stored position or starting playback on its own.
                        audioService.pendingSeek = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) listView.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter is pointed at the adopted instance so rows highlight the
                            // track the service is playing, not the one in the replaced list.
                            playlistAdapter.setPlaylist(startPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this activity's list
                    // so the controls and seeks have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent takes priority over the generic autoplay
                // of track 0, which starts only when the service is stopped or paused on a list
                // with different tracks. Both flags are cleared so autoplay runs only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // The check means a service that is playing, or one paused on this same list,
                    // is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The icons are drawn from the saved preferences, not from the service, so they match
            // what the options menu shows.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        /**
         * Called when the connection with the service has been
         * unexpectedly disconnected.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is kept here, so calls made after a disconnect still reach the last
            // instance; onDestroy is where it is nulled.
            serviceBound = false;
        }
    };

    /** Timer that drives blinking */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        /** {@inheritDoc} */
        @Override
        public final void run() {
            // Each tick flips the title's visibility. blinkOn starts false, so the first tick
            // hides the title and the next one shows it again.
            if (trackTitleView != null) {
                if (blinkOn) {
                    trackTitleView.setVisibility(View.VISIBLE);
                } else {
                    trackTitleView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }});

    /** Recursive runnable that updates the progress of the progress bar, runs on MainThread */
    private Runnable progressUpdater = new Runnable() {
        /** {@inheritDoc} */
        @Override
        public final void run() {
            // The runnable reposts itself once a second while the service is playing and stops
            // rescheduling when playback stops; updateControls posts it again on the next start.
            if (audioService != null) {
                SeekBar progressBar = Audio369034.this.progressBar;
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar clamps a
                    // negative progress to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delay is posted on the seek bar, so rescheduling ends when that view
                        // is dropped or the playback stops.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Builds the share text for the provided item.
     * @param item The AudioItem to build the text for
     * @return The share text for the provided item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and their commas, and adds
        // the URI for remote items. For example, title "Intro", artist "Band", album "Tour" and no
        // year give "Intro (Band, Tour)".
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += artist;
                        if (validAlbum) {
                            title += ", " + album;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validAlbum) {
                        title += album;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }

                // For a remote item the URI follows the title after one space. The title is
                // non-empty at this point, so the length check always adds the space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                // An item with no title falls back to its URI; an item with neither leaves
                // nowPlaying empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The text always goes through the listening_to format, even when it is empty, so the
        // caller receives the format's output rather than a bare empty string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /** Requests storage permission if necessary, showing an explanation dialog when needed,
     * and sets the sound once the permission is granted.
     *
     * @param requestCode The code for this permission request
     * @param trackIndex The index of the item in the playlist for this permission request
     */
    private void requestStoragePermissionForSound(final int requestCode, final int trackIndex) {
        // The request code and track are kept in fields because the dialog callbacks, the write
        // settings result and onRequestPermissionsResult all finish this request later.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When permission is already granted, the request is carried out at once in the else
        // branch below.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio369034.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The system asks for a rationale, so a confirmation dialog explains the request
                // before the permission prompt appears.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // One listener serves both buttons: OK requests the permission, and
                            // Cancel or any other button drops the pending request.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingPermissionCode is read back here; it still holds
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio369034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);

                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clearing both fields lets onActivityResult tell that
                                        // nothing remains to resume.
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // A dismissal by back or by an outside touch drops the pending request
                            // in the same way as Cancel.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The result arrives in onRequestPermissionsResult under the same request code,
                // and that method sets the sound for pendingTrackIndex.
                ActivityCompat.requestPermissions(Audio369034.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification sound and
            // alarm sound. Any other code does nothing and only clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so the pending fields are reset for the next one.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the saved playlist.
     * @param maxAgeMillis The maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; a NOT_LOADED answer leads to a full expand.
        Intent intent = new Intent("com.example.gururandhawa.Audio369034.PlaylistManager.action.LOAD",
				null, this, Audio369034_PlaylistManager.class);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369034_playlist.json");
		// A maxAgeMillis of 0 is passed when track info is being restored, and 86,400,000 (24
		// hours) otherwise; the manager reads it as the oldest saved playlist it may still use.
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Displays the track info dialog with the provided information and adds the stream
     * metadata from the AudioInfo if it was loaded successfully.
     * @param item The AudioItem being displayed
     * @param info The related AudioInfo for additional metadata, null if an error occurred
     */
    private void showTrackInfo(final AudioItem item, final AudioInfo info) {
        // The lookup is over once this runs, so the task and item are dropped first;
        // onSaveInstanceState then stores no pending item.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // This can be called from the lookup's thread, so the dialog work is posted to the
            // main thread through the handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards the progress dialog rather than just hiding it,
                    // so the next lookup builds a fresh one and onPrepareDialog runs for it.
                    removeDialog(3);
                    String status = "";
                    // A null info, or one identical by reference to AudioInfo.empty(), counts as
                    // no stream data, and only the item's title is shown.
                    if (info != null && info != AudioInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String title = "";
                        // For a stream named "Morning" on an item titled "Radio", the title
                        // becomes "Radio", two line separators, then "Morning".
                        if (info.getStreamName().length() > 0) {
                            title += (item.title + separator + separator + info.getStreamName());
                        } else {
                            title += item.title;
                        }
                        trackInfoTitle = title;
                        // A status of 0 selects the offline text; every other value selects the
                        // online text.
                        status += getString(info.status == 0 ? R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        status += separator;
                        status += (getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        status += separator;
                        status += (getString(R.string.metadata_peak_listeners, info.peakListeners));
                        status += separator;
                        status += (getString(R.string.metadata_max_listeners, info.maxListeners));
                        status += separator;
                        status += (getString(R.string.metadata_bitrate, info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared so values left from an earlier track
                    // don't reappear; onPrepareDialog hides each empty section.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description scroll goes back to the top for the new info, and
                    // showingTrackInfo makes onPrepareDialog fill in the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog copies the trackInfo
                    // fields into it each time it is shown.
                    showDialog(2);
                }
            });
        }
    }

    /** Shows the track info that a live stream's lookup got; called on the lookup's thread. */
    void onTrackInfoReceived(AudioItem item, AudioInfo info) {
        // showTrackInfo posts its dialog work to the handler, so calling it from the lookup's
        // thread is allowed.
        showTrackInfo(item, info);
    }

    /** Ends the track info lookup, so it is neither saved nor restarted. */
    void finishTrackInfoLookup() {
        // With both fields null, onSaveInstanceState stores no item and onCreate does not restore
        // a lookup.
        trackInfoTask = null;
        pendingItem = null;
    }

    /** Readies the track info dialog to show new info from its top. */
    void prepareTrackInfoDialog() {
        // onPrepareDialog reads trackInfoScrollY after the layout pass, so a zero shows the
        // description from the top.
        trackInfoScrollY = 0;
    }

    /** Shows the track info fields in the info dialog when it is already open. */
    void updateTrackInfo() {
        // The dialog is shown again only when it is already open, which makes onPrepareDialog
        // refresh its fields in place.
        if (showingTrackInfo) {
            showDialog(2);
        }
    }

    /** Updates the current playlist shuffle mode and wraps up related work.
     * @param shuffleMode The new playlist shuffle mode
     * @param message The message to show the user, if any, null otherwise
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The local list shuffles first. When the service holds this list, the check below sees
        // equal orders and leaves it alone.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // With no local playlist, the service's list is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ?
                    !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // The icon is updated before the preference is written, and the options menu reads the
        // same preference on its next preparation.
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // getSavedShuffleMode reads this key back, so the button, the menu and the next
                // launch all agree. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The option menu items pass null, so they change the mode without a toast; the indicator
        // button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the shuffle indicator icon to show the provided shuffle mode
     * @param shuffleMode The shuffle mode to show
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // The shuffle button is tinted with activeColor only in SHUFFLE mode; every other mode
        // resets the drawable and uses inactiveColor.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int activeColor = this.activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                // The default case paints the inactive state and returns early, so it skips the
                // shared color filter call at the end.
                default:
                    shuffleIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveColor;
                    shuffleIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /** Updates the current service repeat mode and wraps up related work.
     * @param repeatMode The new repeat mode
     * @param message The message to show the user, if any, null otherwise
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the repeat indicator icon to show the provided repeat mode
     * @param repeatMode The repeat mode to show
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
                // OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one
                // icon, and ALL_TRACKS shows the plain repeat icon.
                ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
                if (repeatIcon != null) {
                    int activeColor = this.activeColor;
                    switch (repeatMode) {
                        case OFF:
                            repeatIcon.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                            activeColor = inactiveColor;
                            break;
                        case ONE_TRACK:
                            repeatIcon.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            break;
                        case ALL_TRACKS:
                            repeatIcon.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                            int color = ThemeUtils.resolveColor(Audio369034.this,
                                    R.attr.colorPrimary);
                            repeatIcon.setColorFilter(color);
                            break;
                        default:
                            repeatIcon.setImageDrawable(getResources().
                                    getDrawable(R.drawable.ic_repeat_black_24dp));
                            activeColor = inactiveColor;
                            repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                            return;
                    }

                    // ONE_TRACK and ALL_TRACKS reach this call with activeColor, and OFF with
                    // inactiveColor; the default case returned earlier.
                    repeatIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
    }

    /**
     * Shows a confirmation dialog with the provided message.
     * @param message The message to show to the user
     * @param okCallback The callback to execute when a button is pressed
     * @param cancelCallback The callback to execute when the dialog is canceled
     */
    private void showConfirmDialog(final String message,
            DialogInterface.OnClickListener okCallback,
            DialogInterface.OnCancelListener cancelCallback) {
        // OK and Cancel share okCallback, which tells them apart by the button id it receives; the
        // cancel listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
                setPositiveButton(android.R.string.ok, okCallback).
                setNegativeButton(android.R.string.cancel, okCallback).
                setOnCancelListener(cancelCallback).
            create().
            show();
    }

    /**
     * Updates the play / pause controls with the current player state.  Displays a pause button
     * if the current playlist is playing, and a play button otherwise.
     * @param isPlaying true to show the pause button, false to show the play button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when this activity's playlist is the one the service
        // plays, so playback of another list still shows play here.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        // The buttons are looked up once and cached; they remain null if the layout has no such
        // view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates if a feed URL parameter is not lastFailedUrl.
     * @param feedUrl The feed URL to test
     * @return true if the provided feedUrl parameter is not the lastFailedUrl member variable
     */
    private boolean isDifferentFromLastFailedUrl(String feedUrl) {
        // A null URL gives false, so onPrepareDialog shows empty info instead of starting a
        // download.
        return feedUrl != null && !feedUrl.equals(lastFailedUrl);
    }

    /**
     * Asks the user to grant the write settings permission.
     * @param requestCode The code for this permission request
     * @param trackIndex The index of the item in the playlist for this permission request
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The pending values survive the trip to the system settings screen, and onActivityResult
        // uses them to continue with the storage permission.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The settings screen is opened for this app's package. Request
                                // code 50 brings the result back to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selreria.gururandhawa"));
                                Audio369034.this.startActivityForResult(intent, 50);
                                break;
                            }
                            // Declining, or any other button, ends the request with nothing
                            // pending.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Displays the provided message to the user in a toast instance.
     * @param message The message to display
     */
    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one on screen instead of waiting
        // behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Applies theme colors to UI elements.
     * @param color The default color, -1 to use the color of the toolbar theme
     */
    private void applyThemeColors(int color) {
        // A color of -1 resolves the foreground color of the toolbar theme; when no theme
        // attribute resolves, activeColor keeps its current value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.
                        getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor falls back to activeColor, and the theme's inactive variant replaces it
        // when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(
                    this, themeResId), activeColor);
        }

        // The playback controls and time texts take activeColor; the shuffle and repeat indicators
        // start with inactiveColor until their update methods tint them for the current mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /** Sets the selected item as the given ring tone type.
     * @param trackIndex The index of the item to process
     * @param ringtoneType The type of ring tone to set
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        // Setting a sound needs mounted external storage; without it, the toast names the sound
        // type and nothing else happens.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist gives a null item, which leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams have no file to install as a sound, so they are refused with a
                    // message naming the sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // set on devices without telephony as well.
                        boolean hasTelephony = hasTelephony() ? true : false;
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the work with the item, its playlist folder
                            // and the sound type. Its broadcasts reach SetRingtoneReceiver, which
                            // does nothing with them.
                            Intent intent = new Intent(Audio369034.this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.example.gururandhawa.SetRingtoneService.AUDIO_ITEM",
                                    item);

                            intent.putExtra(
                                    "com.example.gururandhawa.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.example.gururandhawa.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays the specified value as the total time of the currently loaded track.
     * @param value The value to display, null to clear
     */
    private void setTotalTimeText(String value) {
        // The view is looked up lazily, so this works before and after onStop clears other cached
        // views.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Starts playback of the selected track.
     * @param trackIndex 0-based index of the track in the track list to play
     */
    private void playTrack(int trackIndex) {
        // The local index moves even when the service is not connected, so the list shows the
        // choice; only the service start below is skipped then.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so an index outside the adapter's list, or a missing
        // adapter, starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)listView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (currentItem != null) {
            if (audioService != null) {
                // The service gets this playlist before the intent, so TRACK_INDEX below points
                // into this list.
                audioService.setPlaylist(playlist);
                audioService.pendingSeek = 0;
                audioService.setAutoStart(false);

                // The action string comes from the connected service, so the intent targets the
                // service's own class and play action.
                String action;
                action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, this,
                        audioService.getClass());
                serviceIntent.putExtra(
                        "com.example.gururandhawa.extra.TRACK_INDEX",
                        trackIndex);
                startService(serviceIntent);

                // Dropping the cached title view makes setTrackTitle find it again, and stopBlink
                // does nothing until then.
                trackTitleView = null;

                // When the connection has been lost, the same intent rebinds; bindPending keeps
                // onStart from binding a second time.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(serviceIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Displays the specified value as the current time of the currently loaded track.
     * @param value The value to display, null to clear
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /** Returns the name of the given sound type.
     * @param soundType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or
     *                  RingtoneManager.TYPE_ALARM
     * @return The name of the given sound type
     */
    private String getSoundTypeName(int soundType) {
        // Every call in this class passes one of the three RingtoneManager types; any other value
        // throws IllegalArgumentException.
        int soundName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundName);
    }

    /**
     * Sets the current track title.
     * @param value The current track title
     */
    private void setTrackTitle(String value) {
        // statusText is saved with the instance state, and updateControls and the receivers
        // compare it with the no-track text before they overwrite it.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void refreshPlaylist() {
        // The expand request goes out with a playlist built only from the storage key, saved modes
        // and class name; the manager fills it from the four resource arrays and saves the result.
        Intent intent = new Intent("com.example.gururandhawa.Audio369034.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio369034_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio369034/playlist_836034_702461_369034";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist startPlaylist = expander.build();
        // The playlist is handed over through a static setter before startService, so the manager
        // finds it when it handles EXPAND.
        Audio369034_PlaylistManager.setLoadedPlaylist(startPlaylist);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369034_track_files);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369034_track_titles);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369034_track_descriptions);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369034_track_types);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369034_playlist.json");
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stops on the PLAYLIST_EXPANDED broadcast or on an ERROR broadcast with
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Loads the track list into the list view.
     */
    private void updateList() {
        // onCreate sets listView before any call here, so this guard matters only for calls that
        // come earlier.
        if (listView == null) {
            return;
        }

        // The adapter is created once; later calls give it the new playlist so existing rows and
        // listeners stay in place.
        if (listView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio369034);
            listView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)listView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and separate from getAudioPreferences.
        // "listIndex" is written by savePlaybackState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved first visible row defaults to 0, so a first launch starts at the top.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay lands here when the service connected before the playlist existed; otherwise
        // onServiceConnected has already cleared the flags.
        if (playlist != null) {
            if (audioService != null) {
                boolean update = false;
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    // Unlike the service connection path, a requested track starts here only when
                    // the service is stopped or paused on another list, so a running track is not
                    // interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    update = true;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    update = true;
                }
                // The pending flag is cleared whenever either branch ran, so autoplay happens at
                // most once per launch.
                if (update) {
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Gets the shared preferences
     */
    private SharedPreferences getAudioPreferences() {
        // The file name is fixed, so the PLAYLIST_MODE and REPEAT_MODE keys are shared by every
        // activity that opens this file.
        return getSharedPreferences("com.example.gururandhawa.AudioActivity",
                    Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode value for this application.  Gets the
     * values in the following order, returning the first one found:
     * 1. The preference value saved for this app
     * 2. The repeat mode of the current playlist, if it's not null
     * 3. The repeat mode of the AudioService, if it's not null
     * 4. The default repeat mode, RepeatMode.OFF
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        // A null stored value falls back to OFF, so the fallbacks below run only if
        // getSharedPreferences returns null. A stored name that is not a RepeatMode makes valueOf
        // throw.
        Playlist.RepeatMode repeatMode = preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode value for this application.  Gets the
     * values in the following order, returning the first one found:
     * 1. The preference value saved for this app
     * 2. The shuffle mode of the current playlist, if it's not null
     * 3. The shuffle mode of the AudioService, if it's not null
     * 4. The default shuffle mode, ShuffleMode.SEQUENTIAL
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        // The default is SEQUENTIAL, and the fallbacks below are reached only when no preferences
        // object is returned; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list position and playback state to restore them after restarting.
     */
    private void savePlaybackState() {
        // Without a layout manager nothing is written, not even the playback state.
        if (layoutManager != null) {
            // When no row is fully visible the position is -1 and is stored as 0; updateList reads
            // listIndex back to scroll.
            int firstTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstTrackIndex == -1) {
                firstTrackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstTrackIndex);
                    // The state and current index are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates that the active playlist is not null and matches the playlist
     * of the AudioService.
     * @return true if the current playlist matches the playing list,
     *         false otherwise
     */
    private boolean isCurrentPlaylistPlaying() {
        // Both sides must exist and match as the same playlist; a null service or local list gives
        // false.
        return audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Returns true if the app may modify system settings, false otherwise.
     * @return true if the app may modify system settings, false otherwise
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Before Android M, WRITE_SETTINGS is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /** Returns true if this device can make phone calls, false otherwise.
     * @return true if this device can make phone calls, false otherwise
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE
        // disables the ringtone option.
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /** Starts the animation of the refresh menu item, or defers it until the item is available.
     */
    private void startRefreshAnimation() {
        // When the menu item doesn't exist yet, refreshSpinning records the request, and
        // onCreateOptionsMenu starts the animation once the item is found.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /** Stops the animation of the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without an item, so a pending start doesn't run when the menu
        // is created later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Loads player controls with the values of the current AudioService.
     */
    private void updateControls() {
        // The seek bar is looked up again each time because onStop nulls it.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The controls are live only for this playlist; playback of another list leaves them
            // disabled and reset.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is shown or it is the no-track text, so
                    // an error message from the service stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 means the service has none, shown as 0 and 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    text = position != -1 ? TimeFormat.format(position) : "0:00";
                    setTotalTimeText(text);

                    // The progress updater starts only while playing and reposts itself from then
                    // on.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // The listener is set each time this branch runs; only user drags are acted on,
                // and a seek is sent only if this playlist is still the one playing.
                progressBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    // The time text follows the drag even after the seek is
                                    // skipped.
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        });
                // Show the action controls
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                // Show the action controls
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Show message for no selected track
                setTrackTitle(getString(R.string.no_track));

                // Blinking stops so the no-track text stays visible.
                stopBlink();

                // Refresh the list so items aren't left highlighted
                RecyclerView.Adapter adapter = listView.getAdapter();
                // Rows redraw so none stays highlighted as the current or playing track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves a loaded playlist to disk.
     */
    private void savePlaylist() {
        // The playlist is passed through the static setter before the SAVE intent, so the
        // manager's service reads it when it handles the request.
        Intent intent = new Intent("com.example.gururandhawa.Audio369034.PlaylistManager.action.SAVE",
				null, Audio369034.this, Audio369034_PlaylistManager.class);
        intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369034_playlist.json");
		Audio369034_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the title blinking and shows the title text.
     */
    private void stopBlink() {
        // Both the timer and the title view must exist; while onStop's null title view is in
        // place, the timer is left running.
        if (blinkTimer != null && trackTitleView != null) {
            blinkTimer.stop();
            trackTitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the service's current
     * track when the service plays the same tracks.
     * @param newPlaylist The newly loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to sync. A service that has no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service plays this activity's current list, the new list is handed over
                // directly and takes the service's playback state.
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service that plays a different playlist keeps it; the new list is not
                    // pushed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at that index is the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // For example, if the service played index 3 but the reloaded list holds that
                    // track at 5, the new list's current index becomes 5; a track not found (-1)
                    // leaves the index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so the controls and highlights
                // show the right state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // pendingSeek is zeroed so the swap doesn't seek within the playing track.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingSeek = 0;
        }
    }

    /** User tapped the item at index.
     * @param index The index of the tapped item
     */
    @Override
    public void onItemClick(int index) {
        // Play the track normally
        if (index >= 0) {
            // A negative index, such as a position no longer in the adapter, is ignored.
            playTrack(index);
        }
    }

    /** Populates the context menu for the item at index.
     * @param menu The menu to populate
     * @param index The index of the item to create the menu for
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each item is added with its group id as the action and the track index as the item id;
        // onContextItemSelected dispatches on the group and reads the index back from the item id.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is offered only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone, matching the check in setRingtoneForTrack.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio369034_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        // The reachability test uses the shared static checker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Returning from the write settings screen resumes the storage permission step only if
            // the permission was granted and a request is still pending.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                // Without the permission, the pending request is dropped.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            String action;
            // Play sends the playlist's current index, or 0 without a playlist, together with
            // player type 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service first so the index in the intent
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.pendingSeek = 0;
                    Intent serviceIntent;
                    action = audioService.getPlayAction();
                    serviceIntent = new Intent(action, null, this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.example.gururandhawa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "com.example.gururandhawa.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent;
                    action = audioService.getPauseAction();
                    serviceIntent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent;
                    action = audioService.getStopAction();
                    serviceIntent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // While this list plays, previous and next go to the service; otherwise they only
                // move the local index and redraw the rows.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent;
                    action = audioService.getPreviousAction();
                    serviceIntent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent;
                    action = audioService.getNextAction();
                    serviceIntent = new Intent(action, null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceTrigger.MANUAL);

                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, based on the saved mode
                // rather than the playlist's own field.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode value = getSavedRepeatMode();
                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (value) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean queryPermissionSettings = false;
        boolean result = false;

        // The item id carries the track index chosen in onCreateItemContextMenu; an id of -1 is
        // left to the superclass.
        int itemIndex = menuItem.getItemId();

        if (itemIndex != -1) {
            // Every handled group consumes the selection
            result = true;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 only set a flag; the permission steps after the switch use the
                // group id as the request code.
                case 1:
                    if (ringtoneEnabled) {
                        queryPermissionSettings = true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        queryPermissionSettings = true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        queryPermissionSettings = true;
                    }
                    break;
                case 4: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        String shareText = null;
                        String message;
                        if (playlist != null) {
                            // The index is not range checked here; a null item leads to an error
                            // toast.
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                shareText = buildNowPlayingText(item);
                                // buildNowPlayingText returns the listening_to text, so the app
                                // name fallback applies only when that text comes out empty.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, appNameResId));
                                }

                                // Share an Intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-stream track and starts playback through a
                // PendingIntent once the download is ready.
                case 11: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() &&
                                !item.source.isLiveStream()) {
                            // User initiated play
                            final int requestCode = RequestCodes.next();

                            Intent intent = new Intent("com.example.gururandhawa.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.example.gururandhawa.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The intent names the playlist id, the manager's action prefix and
                            // the title, so the service can start this playlist without this
                            // activity.
                            String prefix = Audio369034_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.example.gururandhawa.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            String title = item.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.example.gururandhawa.extra.TITLE", title);
                            }

                            // The load intent goes in as a second PendingIntent so the service can
                            // ask the playlist manager to load the saved playlist file.
                            Intent loadIntent = Audio369034_PlaylistManager.createLoadIntent(this, "Audio369034_playlist.json");
                            int flags = 0;
                            PendingIntent sender = PendingIntent.getService(Audio369034.this, RequestCodes.next(), loadIntent, flags);
                            intent.putExtra("com.example.gururandhawa.extra.PLAYLIST_LOAD_INTENT", sender);

                            flags = 0;
                            sender = PendingIntent.getService(Audio369034.this, requestCode, intent, flags);

                            if (sender != null) {
                                // The cache service starts playback through the pending intent
                                if (cacheService != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise a DOWNLOAD intent carries the URI, autoplay and
                                    // the PendingIntent.
                                    cacheService.enqueueDownload(item.uri, false, true, sender);
                                } else {
                                    Intent cacheIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY_INTENT", sender);
                                    startService(cacheIntent);
                                }
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                result = true;
                            }
                        }
                    }
                    break;
                }
                // Group 12 downloads without playing, and only for cacheable, non-stream items.
                case 12: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if (item != null && item.isCacheable() &&
                                !item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            result = true;
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing is sent.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            result = true;
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at the index.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    break;
                // Pause and stop act only on the track the service is playing from this list; any
                // other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.pendingSeek = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);

                        result = true;
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.pendingSeek = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);

                        result = true;
                    }
                    break;
                }
                // Group 18 rewinds the playing track and zeroes its stored progress; for any other
                // track it only zeroes the stored progress, and only when the cache service is
                // bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.pendingSeek = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(itemIndex), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackKey(itemIndex), 0);
                                changed = true;
                            }
                        }
                        // Rows redraw only when something changed, so progress shown in the list
                        // updates.
                        if (changed) {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting the cached file goes to the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.example.gururandhawa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                            result = true;
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = item;
                            showDialog(3);
                            result = true;
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
            // Write settings are checked before storage permission; without them the settings
            // screen comes first and onActivityResult continues the chain.
            if (queryPermissionSettings) {
                if (canWriteSettings()) {
                    requestStoragePermissionForSound(
                            menuItem.getGroupId(),
                            itemIndex);
                } else {
                    requestWriteSettingsPermission(menuItem.getGroupId(),
                           itemIndex);
                }

                result = true;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        // The superclass sets the content view, so the views found below exist from this point on.
        super.onCreate(savedInstance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio369034_activity_title);
        // The controls layout is inflated into the stub. NO_ID keeps the stub's own id,
        // music_controls, which onToolbarSwatchReady looks up for the background.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        listView = (RecyclerView)findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppDefaults.getAppNameResId(this);
        }

        // Restore saved state if possible
        boolean restoringTrackInfo = false;
        // Restores the track info dialog, a pending lookup, the title and the refresh state. A
        // saved pending item counts as restoring track info, so the saved playlist is loaded with
        // no age limit.
        if (savedInstance != null) {
            // Restore dialog visibility
            restoringTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstance.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle  = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner requested before the menu existed is carried over, so onCreateOptionsMenu
            // can start it.
            refreshSpinning = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstance.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        // Indicates if the activity was opened from a notification
        boolean playlistFromNotification = false;

        // Autoplay request from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // A track index in the launch intent asks for that track to play once the service and
            // playlist are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            playlistFromNotification =
                    intent.getBooleanExtra("fromNotification", playlistFromNotification);
        }

        // Generic autoplay applies only to a fresh launch that didn't come from the notification.
        if (savedInstance == null && !playlistFromNotification) {
            autoPlayPending = true;
        }

        // Create the playlist
        if (!Audio369034_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio369034_track_types, R.array.Audio369034_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; restoring track info passes 0
                    // instead.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio369034/playlist_836034_702461_369034";
                expander =
                        expander.fromResources(this,
                        R.array.Audio369034_track_files, R.array.Audio369034_track_titles,
                        R.array.Audio369034_track_descriptions, R.array.Audio369034_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                updateList();
            }
        } else {
            // While the manager is still loading, the result arrives later through
            // PlaylistManagerReceiver; a fresh start works out needRefresh here, and a restore has
            // already read it from the bundle.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio369034_track_types, R.array.Audio369034_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio369034_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded so a later configuration change can be compared with it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady applies the content color
        // later.
        applyThemeColors(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
        // them each time they are shown.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later restore doesn't
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its own icon, or removed when sharing as
        // an action is off.
        if (shareShowAsAction) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a spin requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback cannot run against a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Dropping the service reference keeps later callbacks from using it.
        audioService = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved first, so updateList scrolls back to it after the
                // expanded playlist arrives.
                savePlaybackState();
                refreshPlaylist();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Left unconsumed so the superclass also handles it
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are consumed only when a playlist exists; otherwise the superclass also
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track's row; without one, says so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            // Sharing prefers the service's now-playing text and adds the URI of a remote item.
            // Without a track in the service, the local current item is described.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying +=" ";
                        }
                        nowPlaying += (currentItem.uri);
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }
                // An empty text falls back to the listening_to text with the app name, so
                // something is always shared.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            }
            default:
                break;
        }

        // Anything not consumed goes to the superclass.
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The position and playback state are saved on every pause, since the process may be
        // killed after it.
        savePlaybackState();
        // retainingInstance becomes true again only through
        // onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section is shown only when its field is non-empty, and the heading and line
            // views follow the text's visibility.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (textView != null) {
                        String value;
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        textView.setText(value);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (scView != null) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (scView != null) {
                            scView.setVisibility(View.GONE);
                        }
                    }
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the description has no laid-out
                                // height yet, and scrolling earlier would stop at 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Case 3 starts the lookup that fits the pending item, and its callback later calls
            // showTrackInfo.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String feedUrl = item.uri;
                        // A URL recorded as lastFailedUrl skips the network request and shows the
                        // dialog with empty info.
                        if (isDifferentFromLastFailedUrl(feedUrl)) {
                            pendingItem = item;
                            Downloader.LoadListener callback = new TrackLoadListener(this, item);
                            Downloader downloadTask = new Downloader(callback);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(feedUrl);
                        }
                        else {
                            showTrackInfo(item, AudioInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
                        // For asset items with folder "music" and URI "a.mp3", the file opened is
                        // "music/a.mp3"; an empty folder leaves the URI as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            try {
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Other items are read from their URI by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item, for example after a restore that saved none, the
                    // progress dialog is removed instead of waiting for a fetch that never starts.
                    // A toast says that the track info could not be got.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu checks the entry that matches the saved mode; every mode except SEQUENTIAL
        // checks shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId;
                switch (getSavedShuffleMode()) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeMenuItem = shuffleModeMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId;
                // OFF and any other value check repeat_mode_off.
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = repeatModeMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from the context menu groups; a grant sets the matching sound for
        // pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, an EXPANDED status expands again, and a SAVED
        // status reloads a saved list up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistManagerStatus =
                    Audio369034_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that the activity is being rebuilt for a configuration change; onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        // Save dialog state
        if (pendingItem != null) {
            // The item of a running lookup is saved so onCreate can restart the lookup.
            savedInstance.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstance.putString("LastBad7Html", lastFailedUrl);
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the field keeps its last value without being saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning and needRefresh let onCreateOptionsMenu rebuild the refresh item and
        // spinner.
        savedInstance.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstance.putBoolean("NeedRefreshAction", needRefresh);

        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save progress state
        savedInstance.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second bind from starting while one is in flight; onStop clears both
        // flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.example.gururandhawa.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets the field to
        // null so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            // Prepare the player broadcast receiver
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.broadcast.STATE_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.gururandhawa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Prepare the SetRingtoneService broadcast receiver
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.gururandhawa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Prepare the PlaylistManager broadcast receiver
            IntentFilter filter = new IntentFilter("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are drawn now with whatever is connected; the connection callback redraws
        // them once the service arrives.
        updateControls();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running in the manager.
        if (playlistExpandable) {
            boolean noSavePending = !Audio369034_PlaylistManager.isSaving(this);
            if (noSavePending) {
                savePlaylist();
            }
        }

        // A running sync is cancelled, so it doesn't keep working with the cache service after the
        // unbind below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            // cacheService is nulled with the unbind, so startCacheSync and the menu actions fall
            // back to intents until the next connection.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbinds when bound or binding, and resets bindPending so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; later calls look them up again.
        trackTitleView = null;
        progressBar = null;

        // The spinner stops with the activity; a refresh still running is shown again after the
        // next restart.
        stopRefreshAnimation();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        // A swatch was found for the theme color
        if (swatchColor != -1) {
            // -1 means no swatch, and the controls keep their background.
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // contentColor becomes activeColor, and inactiveColor is derived from it again.
        applyThemeColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // No action is taken for these broadcasts
        }
    }

    /**
     * Handles the player's local broadcasts for state, position, track, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver()
        {
            super();
        }

        /**
         * Updates the local view objects with values received from the audio
         * service.
         * @param context The context of the receiver object
         * @param intent The intent received from the broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A local copy is taken because the Stopped case may look the seek bar up again.
            SeekBar progressBar = Audio369034.this.progressBar;
            String action = intent.getAction();

            // Broadcasts are ignored unless this playlist is the one the service plays.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.example.gururandhawa.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.gururandhawa.extra.STATE");
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // Show the action controls
                        updateControls();
                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;
                    // Pausing starts the blinking title, and the other states stop it.
                    case Paused:
                        // Show the action controls
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (progressBar == null) {
                            Audio369034.this.progressBar = (SeekBar) findViewById(R.id.seekbar);
                            progressBar = Audio369034.this.progressBar;
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        // Reset the time display
                        setCurrentTimeText("0:00");

                        // Show the play button if stopped
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The title is blanked only when it isn't already the no-track text.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // After any state change the rows redraw and the cache states resync.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                startCacheSync();
            }
            else if ("com.example.gururandhawa.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "com.example.gururandhawa.extra.SEEK_POSITION",
                            0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra(
                        "com.example.gururandhawa.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track text.
                if (value == null || value.length() == 0){
                    value = getString(R.string.no_track);
                }
                else {
                    // Hide the track title if stopped
                    if (audioService != null) {
                        // A stopped service blanks the title unless it already shows the no-track
                        // text, matching the Stopped case above.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }

                setTrackTitle(value);
            }
            else if ("com.example.gururandhawa.broadcast.ERROR".equals(action)) {
                // The message is presented to the user
                String userMessage = intent.getStringExtra(
                        "com.example.gururandhawa.extra.ERROR_MESSAGE");
                // An error message replaces the title and stays there until another update
                // overwrites it.
                if (userMessage != null) {
                    setTrackTitle(userMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        /**
         * Receives audio cache service broadcasts; no action is taken.
         * @param context The context of the receiver object
         * @param intent The intent received from the broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

        /**
         * Finishes the manager's work: swaps in a loaded or expanded playlist, falls back to
         * expanding when nothing was loaded, and stops the spinner on an expand error.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        /**
         * Handles notifications from the playlist manager by performing the
         * last part of the work of loading or expanding a playlist.  Stops the
         * refresh spinner in case of an expanding error.
         * @param context The context of the receiver object
         * @param intent The intent received from the broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the old one; a null service gives false.
                boolean sameList =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes override whatever the stored playlist carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio369034_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync gives the service the new list with the right current track;
                    // sameList then also passes it when the service played the old list or none.
                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                    // updateControls and the blink restore the display for the new list, as in the
                    // service connection.
                    updateControls();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Without a saved playlist, the playlist is expanded from resources.
                refreshPlaylist();
            } else if ("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // The same steps run as for a loaded list, except that the playlist is not saved
                // from here, since the EXPAND request already asks the manager to save.
                boolean sameList =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio369034_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingSeek = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.example.gururandhawa.Audio369034.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // Only ERROR_EXPANDING needs action; save and load errors leave the display as it
                // is.
                String status = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a new cache sync in place of one still running, once the cache service is bound.
     */
    private void startCacheSync() {
        // Without a bound cache service nothing is synced; the connection callback starts the
        // first sync.
        if (cacheService == null) {
            return;
        }

        // A running sync is cancelled, and its cancelled result is not applied to the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // The activity reference must be set before execute, since doInBackground reads it right
        // away.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * This AsyncTask syncs the cache states of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /** The activity instance to process for updates */
        Audio369034 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Reads the activity's playlist and services from the background thread and reports
            // whether any cache state changed.
            boolean isDirty = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the current item;
                    // sameItem is acted on only together with isPlaylistPlaying.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so a replaced sync stops early.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;
                            boolean sameItem = playlistItem.isSameTrack(currentItem);

                            if (activity.cacheService.isDownloaded(cacheUri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(cacheUri);
                                // A cached flag stays only while caching is enabled and the named
                                // file exists in the cache path; otherwise it is cleared.
                                if (cachedItem.cached) {
                                    // Clear the cached flag if caching is disabled or the file is gone
                                    boolean isUsed = cachingEnabled &&
                                            activity.cacheService != null &&
                                            cachedItem.fileName != null &&
                                            cachedItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cachedItem.fileName)).exists();
                                    if (!isUsed) {
                                        activity.cacheService.setSaved(cacheUri, false);
                                        isDirty = true;
                                    }
                                }
                                else {
                                    // A finished download that isn't marked cached becomes cached
                                    // when its file exists, or drops back to NONE; either way the
                                    // list is marked dirty.
                                    if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        isDirty = true;

                                        // Mark the item cached if caching is enabled and the file exists
                                        boolean isUsed = cachingEnabled &&
                                                activity.cacheService != null &&
                                                cachedItem.fileName != null &&
                                                cachedItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cachedItem.fileName)).exists();
                                        if (isUsed) {
                                            activity.cacheService.setSaved(cacheUri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(cacheUri, CacheItem.CacheStatus.NONE);
                                        }
                                    }
                                }

                                CacheItem.CacheStatus itemStatus = cachedItem.status;
                                // With auto download enabled, queued items that are cacheable and
                                // not live streams are requested again.
                                if (queueEnabled && itemStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Re-queue cacheable items that are not live streams
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                } else {
                                    // An item still marked as playing or streaming that is no
                                    // longer the current track of this list is marked STOPPED.
                                    if (itemStatus == CacheItem.CacheStatus.PLAYING ||
                                            itemStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlaylistPlaying || !sameItem) {
                                            // Update the state of a previously active item
                                            activity.cacheService.setStatus(cacheUri, CacheItem.CacheStatus.STOPPED);
                                            isDirty = true;
                                        }
                                    }
                                }
                            }

                            // Mark the current track as playing, streaming or paused
                            if (isPlaylistPlaying && sameItem) {
                                CacheItem.CacheStatus status = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != null) {
                                    isDirty = true;
                                    activity.cacheService.setStatus(cacheUri, status);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected player, only the cached flags and finished downloads are
                    // reconciled; play states are left as they are.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String cacheUri = playlistItem.uri;

                            if (activity.cacheService.isDownloaded(cacheUri)) {
                                CacheItem cachedItem = activity.cacheService.getCacheItem(cacheUri);
                                if (cachedItem.cached) {
                                    // Clear the cached flag if caching is disabled or the file is gone
                                    boolean isUsed = cachingEnabled &&
                                            activity.cacheService != null &&
                                            cachedItem.fileName != null &&
                                            cachedItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getPath(cachedItem.fileName)).exists();
                                    if (!isUsed) {
                                        activity.cacheService.setSaved(cacheUri, false);
                                        isDirty = true;
                                    }
                                }
                                else {
                                    if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        isDirty = true;

                                        // Mark the item cached if caching is enabled and the file exists
                                        boolean isUsed = cachingEnabled &&
                                                activity.cacheService != null &&
                                                cachedItem.fileName != null &&
                                                cachedItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cachedItem.fileName)).exists();
                                        if (isUsed) {
                                            activity.cacheService.setSaved(cacheUri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(cacheUri, CacheItem.CacheStatus.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is raw-typed and passes Object results.
            return new Boolean(isDirty);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean isDirty = ((Boolean)result).booleanValue();

            // The rows redraw only after a change, and not after a cancel.
            if (!isCancelled() && isDirty) {
                if (activity.listView != null) {
                    RecyclerView.Adapter adapter = activity.listView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
