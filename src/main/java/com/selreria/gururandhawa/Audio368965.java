/*
 * Shows a playlist of tracks, drives a bound playback service, and offers per-track actions:
 * setting a track as ringtone, notification or alarm sound, sharing, showing track info, and cache
 * download, restart and removal. onStart binds the playback and cache services and registers three
 * local broadcast receivers; onStop saves an expandable playlist, cancels the cache sync, unbinds
 * and unregisters. The playlist is either built at once from resource arrays or requested from the
 * playlist manager service through load, expand and save intents, and arrives in
 * PlaylistManagerReceiver, which syncs it with the service and refreshes the adapter. Playback
 * changes return through AudioServiceReceiver, which updates the seek bar, times, title, play and
 * pause buttons and blink, then reruns CacheSyncTask so row statuses follow the player. Shuffle
 * and repeat modes live in shared preferences and are read back on each use.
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

public class Audio368965 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this indeterminate progress dialog is what starts a track-info fetch, because
	 * onPrepareDialog calls startAsyncTasks for this id; DIALOG_TRACK_INFO replaces it once
	 * showTrackInfo runs.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code for the "modify system settings" screen
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	/**
	 * The REQUEST_SET_ codes do double duty: they go to ActivityCompat.requestPermissions and are
	 * also stored in permissionRequestCode as the pending action, so onRequestPermissionsResult
	 * and onActivityResult can tell which sound type to set.
	 */
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	// Context menu group ids
	private static final int MENU_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these as its group id and the playlist position as its
	 * item id; onContextItemSelected switches on the group and reads the position back through
	 * getItemId.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_INFO = 6;
	/**
	 * onCreateItemContextMenu in this class adds only the info, ringtone, notification, alarm and
	 * share groups; the cache and playback groups from here on are still handled by
	 * onContextItemSelected whenever an entry carries one of them.
	 */
	private static final int MENU_CACHE_PLAY = 11;
	private static final int MENU_CACHE_QUEUE_ADD = 12;
	private static final int MENU_CACHE_QUEUE_PRIORITY = 13;
	private static final int MENU_PLAY = 14;
	private static final int MENU_PLAY_FILE_ACTION = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESTART = 18;
	private static final int MENU_CACHE_QUEUE_REMOVE = 19;

	private static boolean enabledByDefault = true;

	/**
	 * One static checker is shared by all instances; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background swatch from onToolbarSwatchReady, applied to the music controls bar; it stays 0
	 * until a swatch other than -1 arrives.
	 */
	private int toolbarColor;
	/**
	 * Last text handed to setTitleText, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * blanked, and it is saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and nulled only in onDestroy, so it keeps its
	 * reference after a disconnect; most playback paths test it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart, so it can be true before cacheConnection has
	 * delivered the service; onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	/**
	 * Non-null only between cacheConnection connecting and onStop or a disconnect. While it is
	 * null, the cache menu actions fall back to start intents aimed at the cache service.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync is kept: startCacheSync cancels the previous task before starting another,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the inflated info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog, written by showTrackInfo or restored from saved state
	 * and read by onPrepareDialog, which hides any section whose text is null or empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is wanted: onCreate restores it
	 * from saved state and takes the info path, and startAsyncTasks reads it when the progress
	 * dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri that startAsyncTasks compares live streams against; a match skips the download and opens
	 * the info dialog with empty stream details. It is saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track arrays need the playlist manager. It chooses between loading through the
	 * manager and building from resources in onCreate, and gates the reload in onRestart and the
	 * save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch not started from a notification. Whichever of
	 * onServiceConnected and refreshAdapter first has both a playlist and the service decides on
	 * auto-play and clears it.
	 */
	private boolean shouldAutoPlay;
	/**
	 * Set true when a non-configuration instance is handed back for a configuration change, and
	 * false again in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, kept only when needRefresh is true; expanding its action view shows
	 * refresh progress and collapsing it ends that.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh began while refreshMenuItem was still null, so onCreateOptionsMenu
	 * starts the progress once the item exists; it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled. Saved with the
	 * instance, it makes a recreated activity load the playlist with a maximum age of 0 rather
	 * than one day.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppDefaults, and share text falls back to
	 * the app name behind it.
	 */
	int appNameResId = -1;
	/**
	 * Set-sound action waiting on a permission, with permissionTrackIndex as its row; -1 in both
	 * means nothing is pending. The dialogs' negative and cancel paths,
	 * onRequestPermissionsResult, a refused write-settings screen and a direct run all reset both
	 * to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen rather than
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at the same constant until applyToolbarColors sets them from the swatch or
	 * toolbar theme; activeColor tints controls in use and inactiveColor the idle shuffle and
	 * repeat buttons.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding marks a bind request in flight so onStart does not issue a second one;
	 * serviceBound turns true when the connection arrives and false on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next call.
	 */
	private boolean textBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as the dialog
	 * switch in showTrackInfo, run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" launch extra, or -1; it takes priority over
	 * shouldAutoPlay and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	//
	// PLAYBACK CONTROL
	//
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Stores the bound service, refreshes the controls and resumes the blink if this list is
		// paused there. It then reconciles playlists: when the service already holds the same
		// playlist, the activity adopts the service's instance so both share the current index and
		// state; when the service holds none or an empty one, it receives the activity's list; a
		// different non-empty service list is left alone.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			final ServiceBinder binder = (ServiceBinder) localBinder;
			Audio368965.this.audioService = (AudioService) binder.serviceReference.get();
			Audio368965.this.serviceBound = true;

			refreshPlaybackUi();

			if (Audio368965.this.audioService != null && Audio368965.this.isPlayingThisPlaylist()
				&& Audio368965.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTextBlink();
			}

			// Sync playlists and set service position
			if (Audio368965.this.playlist != null && Audio368965.this.audioService != null)
			{
				Playlist serviceList = Audio368965.this.audioService.getPlaylist();

				if (serviceList != null && serviceList.size() != 0)
				{
					if (Audio368965.this.playlist.isSamePlaylist(serviceList))
					{
						// Keep the service playlist
						Audio368965.this.playlist = serviceList;
						// Clearing pendingSeek and auto-start, as playTrack also does, means the
						// adopted list begins with no queued seek and no automatic start.
						Audio368965.this.audioService.pendingSeek = 0;
						Audio368965.this.audioService.setAutoStart(false);
						// The adapter is pointed at the adopted instance too, so the rows show the
						// same object the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio368965.this.playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					Audio368965.this.audioService.setPlaylist(Audio368965.this.playlist);
					Audio368965.this.audioService.pendingSeek = 0;
					Audio368965.this.audioService.setAutoStart(false);
				}

				// A track asked for through the "AutoPlayTrack" extra wins over the plain
				// auto-play of track 0, which, as in refreshAdapter, starts only when the service
				// is stopped or paused on another list. Both flags are cleared, so auto-play
				// happens at most once per launch.
				if (Audio368965.this.autoPlayTrack >= 0)
				{
					Audio368965.this.playTrack(Audio368965.this.autoPlayTrack);
					Audio368965.this.autoPlayTrack = -1;
					Audio368965.this.shouldAutoPlay = false;
				}
				else if (Audio368965.this.shouldAutoPlay)
				{
					if (Audio368965.this.audioService.isStopped() || (Audio368965.this.audioService.isPaused()
						&& !Audio368965.this.playlist.isSamePlaylist(Audio368965.this.audioService.getPlaylist())))
					{
						Audio368965.this.playTrack(0);
					}
					Audio368965.this.shouldAutoPlay = false;
				}
			}

			// Icons follow the saved preferences rather than whichever list was kept, since
			// getShuffleMode and getRepeatMode read preferences first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		//
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		//
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag drops; audioService keeps its old reference, and playTrack uses the
			// false flag to bind again.
			Audio368965.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it makes the shared cache file current, calls
	 * mergeAndDelete with the activity-named file, and starts a sync so row states match the files
	 * on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			final ServiceBinder binder = (ServiceBinder) localBinder;
			Audio368965.this.audioCacheService = (AudioCacheService) binder.serviceReference.get();
			Audio368965.this.cacheBound = true;

			//
			// Set the cache file names.
			//
			Audio368965.this.audioCacheService.setCurrentCache("audio_cache.dat");
			Audio368965.this.audioCacheService.mergeAndDelete("Audio368965_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio368965.this.cacheBound = false;
			Audio368965.this.cacheClient = null;
		}
	};

	// Toggles the current time text on and off while paused
	private Blinker blinkHandler = new Blinker(new Runnable()
	{
		// Called repeatedly by the Blinker; each call applies the current flag and then flips it,
		// so successive calls alternate visible and invisible. stopTextBlink forces VISIBLE
		// afterwards so the time is not left hidden after a pause ends.
		@Override
		public final void run()
		{
			if (Audio368965.this.currentTimeView != null)
			{
				int visibility;

				if (Audio368965.this.textBlinkOn)
				{
					visibility = View.VISIBLE;
				}
				else
				{
					visibility = View.INVISIBLE;
				}

				Audio368965.this.currentTimeView.setVisibility(visibility);
				Audio368965.this.textBlinkOn = !Audio368965.this.textBlinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		// Started by refreshPlaybackUi; each run reads the service position and re-posts itself
		// one second later only while the service is playing, so the loop ends by itself on pause
		// or stop. A position of -1 means the service has none and shows as 0:00.
		@Override
		public final void run()
		{
			if (Audio368965.this.audioService != null)
			{
				if (Audio368965.this.seekBar != null)
				{
					int position = Audio368965.this.audioService.getPosition();

					if (position != -1)
					{
						Audio368965.this.seekBar.setProgress(position);
						Audio368965.this.setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						Audio368965.this.seekBar.setProgress(position);
						Audio368965.this.setCurrentTimeText("0:00");
					}

					if (Audio368965.this.audioService.isPlaying())
					{
						Audio368965.this.seekBar.postDelayed(Audio368965.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a playlist item. With a title, the present parts among artist,
	 * album and year follow it in parentheses, comma separated, and remote items get their uri
	 * after a space: title "Song", artist "Band", album "Live", no year gives "Song (Band, Live)".
	 * Without a title the bare uri is used, and a null item yields an empty argument. Every path
	 * ends in the listening_to format.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if (audioItem != null
			&& audioItem.title != null
			&& audioItem.title.length() > 0)
		{
			nowPlayingText = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = (artist != null && (artist.length() > 0));
			boolean hasAlbum = (album != null && (album.length() > 0));
			boolean hasYear = (year != null && (year.length() > 0));

			if (hasArtist || hasAlbum || hasYear)
			{
				nowPlayingText += " (";

				if (hasArtist)
				{
					nowPlayingText += artist;

					if (hasAlbum)
					{
						nowPlayingText += ", " + album;
					}

					if (hasYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else
				{
					if (hasAlbum)
					{
						nowPlayingText += album;

						if (hasYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else
					{
						if (hasYear)
						{
							nowPlayingText += year;
						}

					}
				}

				nowPlayingText += ")";
			}

			if (audioItem.isRemote())
			{
				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}

				nowPlayingText += audioItem.uri;
			}
		}
		else if (audioItem != null
			&& audioItem.uri != null
			&& audioItem.uri.length() > 0)
		{
			nowPlayingText = audioItem.uri;
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Runs one of the set-sound actions once storage permission is held. The request code, one of
	 * the REQUEST_SET_ values, and the track index are stored first, because the rationale dialog
	 * and onRequestPermissionsResult read them back later. With permission already granted, the
	 * action runs at once and the pending pair is reset to -1.
	 */
	private void setAudioWithPermission(final int requestCode, int trackIndex)
	{
		// If permission to write to file storage...
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;
		int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheckResult != PackageManager.PERMISSION_GRANTED)
		{
			// If we should explain to the user why we need the feature...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show message to explain why we need permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// OK asks for the permission with the stored code; the answer
								// arrives in onRequestPermissionsResult, which reads
								// permissionTrackIndex to know the row.
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Ask for permission.
									ActivityCompat.requestPermissions(Audio368965.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Audio368965.this.permissionRequestCode);
									break;
								}

								// Cancel, or any other button, drops the pending action so no
								// later result can run it.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									Audio368965.this.permissionRequestCode = -1;
									Audio368965.this.permissionTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio368965.this.permissionRequestCode = -1;
							Audio368965.this.permissionTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// Ask for permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else // Permission already granted...
		{
			// Request codes other than the three sound types run nothing, but the pending pair is
			// still cleared below.
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_SET_NOTIFICATION:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_SET_ALARM:
				{
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			this.permissionRequestCode = -1;
			this.permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, no older than
	 * maxAgeMillis; onCreate passes one day normally and 0 while track info is shown or being
	 * fetched. PlaylistManagerReceiver handles the loaded and not-loaded outcomes, the latter by
	 * expanding from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.example.gururandhawa.Audio368965.PlaylistManager.action.LOAD",
			null,
			this,
			Audio368965_PlaylistManager.class);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio368965_playlist.json");
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called with fetched metadata, or AudioInfo.empty() when the fetch is skipped. It clears the
	 * pending pair at once, then posts the dialog switch to the handler so it runs on the main
	 * thread whichever thread calls. Artist, album and year are always emptied here, so the dialog
	 * can show only the title, the stream status block and the item description.
	 */
	void showTrackInfo(final AudioItem audioItem, final AudioInfo audioInfo)
	{
		this.pendingTask = null;
		this.pendingItem = null;

		if (this.handler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					Audio368965.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastMetaData = "";

					// With real stream info the title gets the stream name two line breaks below
					// the item title, and the status block lists online state, current and unique
					// listeners, peak, maximum and bitrate, one per line; otherwise the title is
					// the item title and the block stays empty.
					if (audioInfo != null && audioInfo != AudioInfo.empty())
					{
						String newLine = System.getProperty("line.separator");

						if (audioInfo.getStreamName().length() > 0)
						{
							trackTitle = audioItem.title + newLine + newLine + audioInfo.getStreamName();
						}
						else
						{
							trackTitle = audioItem.title; // Fallback to the item title
						}

						shoutcastMetaData = getString((audioInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastMetaData += newLine;
						shoutcastMetaData += getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners);
						shoutcastMetaData += newLine;
						shoutcastMetaData += getString(R.string.metadata_peak_listeners, audioInfo.peakListeners);
						shoutcastMetaData += newLine;
						shoutcastMetaData += getString(R.string.metadata_max_listeners, audioInfo.maxListeners);
						shoutcastMetaData += newLine;
						shoutcastMetaData += getString(R.string.metadata_bitrate, audioInfo.bitrate);
					}
					else
					{
						trackTitle = audioItem.title;
					}

					trackShoutcast = shoutcastMetaData;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					// A dialog opened here starts at the top; only a restored instance brings back
					// a saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					Audio368965.this.showDialog(DIALOG_TRACK_INFO);
				}
			};

			this.handler.post(runnable);
		}
	}

	/**
	 * Tints the shuffle button with activeColor for SHUFFLE and inactiveColor for SEQUENTIAL or
	 * any other mode; SHUFFLE keeps whatever drawable is set, the others reset it to the shuffle
	 * icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleBtn != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;

				case SHUFFLE:
					color = this.activeColor;
					break;

				default:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, saves it under
	 * PLAYLIST_MODE, updates the icon and toasts a non-empty message. SHUFFLE reshuffles the
	 * activity list first; the service list is then shuffled only when hasSameOrder reports a
	 * different order from it, or on its own when the activity has no list. SEQUENTIAL only sets
	 * the mode field.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffle playlist
				this.playlist.shuffle();
			}
		}

		// Set mode in audio service
		Playlist serviceList = null;

		if (this.audioService != null)
		{
			serviceList = this.audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null)
				{
					if (!serviceList.hasSameOrder(this.playlist))
					{
						serviceList.shuffle();
					}
				}
				else
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the setting
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit returns after writing, and getShuffleMode, which reads preferences first,
				// sees the new value on its next call.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Picks icon and tint by repeat mode: OFF shows the plain repeat icon in inactiveColor,
	 * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;

				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;

				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and the activity list, then saves it under REPEAT_MODE; because
	 * getRepeatMode reads preferences before any list, this saved value is what later icons and
	 * menus show.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the setting
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers back presses and outside touches, which reach neither button.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows exactly one of play and pause. A playing service counts only when it holds this
	 * activity's playlist, so music from another list leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingThisPlaylist());

		// Play button
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (isPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (isPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise it checks the
	 * file at the path the service gives for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return this.audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * A null uri counts as not different, so a live stream without a uri goes straight to the
	 * empty info dialog.
	 */
	private boolean isDifferentFromLastFailedUrl(String url)
	{
		return url != null && !url.equals(this.lastFailedUrl);
	}

	/**
	 * Used when canWriteSettings is false. OK opens the system write-settings screen for this
	 * package; onActivityResult then retries setAudioWithPermission with the stored pair if the
	 * right was granted. Cancel clears the pair.
	 */
	private void requestWriteSettingsWithPermission(final int requestCode, int trackIndex)
	{
		this.permissionRequestCode = requestCode;
		this.permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Need ACTION_MANAGE_WRITE_SETTINGS
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							Audio368965.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Audio368965.this.permissionRequestCode = -1;
							Audio368965.this.permissionTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio368965.this.permissionRequestCode = -1;
					Audio368965.this.permissionTrackIndex = -1;
				}
			}
		);
	}

	// Brings the service playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist playlist)
	{
		// Hands a freshly loaded or expanded list to the service while keeping the playing track
		// in place. If the service holds the same playlist as another instance, the current index
		// is carried over; if it holds a different playlist, the method returns and sends nothing;
		// with no service list the new one is sent as is.
		if (this.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				if (!servicePlaylist.sameAs(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Starts from the service's own index; if that is -1 or no longer points at
					// the playing track, as after a reorder, the playing item is found in the new
					// list by indexOf, then by its uri. Example: service index 2 while the playing
					// item now sits at row 5 gives 5; a track absent from the new list gives -1.
					int newCurrentItem = servicePlaylist.getCurrentIndex();

					// Playlist may have been reordered...  Check currently playing item
					if (newCurrentItem == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(newCurrentItem), this.audioService.getCurrentItem()))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();

						if (currentItem != null)
						{
							newCurrentItem = playlist.indexOf(currentItem);

							if (newCurrentItem == -1)
							{
								newCurrentItem = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newCurrentItem = -1;
						}
					}

					// An index of -1 leaves the new list's current index untouched.
					if (playlist.isValidIndex(newCurrentItem))
					{
						playlist.setCurrentIndex(newCurrentItem);
					}
				}

				// Get the service state
				playlist.playbackState = this.audioService.getPlaybackState();
			}

			// Send the playlist to the service
			this.audioService.setPlaylist(playlist);

			// Clear the last seek request
			this.audioService.pendingSeek = 0;
		}
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(Audio368965.this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * actionIconSwatch -1 means no swatch, so the active color comes from the toolbar theme's
	 * foreground. The inactive color is derived from the active one through the theme, lighter or
	 * darker. Shuffle and repeat start in the inactive tint; updateShuffleIcon and
	 * updateRepeatIcon retint them by mode.
	 */
	private void applyToolbarColors(int actionIconSwatch)
	{
		if (actionIconSwatch == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			this.activeColor = actionIconSwatch;
		}

		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			// Change inactive color to lighter or darker, based on theme
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
		}

		ImageView btn;
		btn = (ImageView) findViewById(R.id.play);

		if (btn != null)
		{
			btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.pause);

		if (btn != null)
		{
			btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle;
		trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.activeColor);
		}

		TextView trackTime;
		trackTime = (TextView) findViewById(R.id.time_current);

		if (trackTime != null)
		{
			trackTime.setTextColor(this.activeColor);
		}

		btn = (ImageView) findViewById(R.id.prev);

		if (btn != null)
		{
			btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.next);

		if (btn != null)
		{
			btn.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.indicator_shuffle);

		if (btn != null)
		{
			btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView) findViewById(R.id.indicator_repeat);

		if (btn != null)
		{
			btn.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		trackTime = (TextView) findViewById(R.id.time_total);

		if (trackTime != null)
		{
			trackTime.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream, and for ringtones that the device has a phone radio. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the
	 * RingtoneManager type; each failure toasts its own message.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = null;

				if (this.playlist.isValidIndex(trackIndex))
				{
					audioItem = this.playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						// Live streams can't be set as a sound
						String message = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Can't assign as a ringtone
						Toast.makeText(Audio368965.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.example.gururandhawa.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio368965.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio368965.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, this.getSetTypeLabel(type));
			// No external storage
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the list's current index, hands the list to the service and sends its play action with
	 * TRACK_INDEX. Nothing is sent when the adapter has no item at that row or audioService is
	 * null. titleView is nulled because refreshPlaybackUi treats a null view as a stale title and
	 * rewrites it from the service.
	 */
	private void playTrack(int itemNumber)
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(itemNumber);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemNumber) : null;

		if (audioItem != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.pendingSeek = 0;
			this.audioService.setAutoStart(false);

			final Intent svcIntent = new Intent(this.audioService.getPlayAction(),
				null,
				this,
				this.audioService.getClass());
			svcIntent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", itemNumber);
			startService(svcIntent);

			this.titleView = null;

			// A dropped connection leaves audioService set but serviceBound false; binding again
			// with the play intent restores it, and onServiceConnected refreshes the UI, so the
			// refresh below is skipped.
			if (!this.serviceBound)
			{
				this.serviceBinding = true;

				//
				// Bind to the service.
				//
				bindService(svcIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(timeText);
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class map to labels; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSetTypeLabel(int setType)
	{
		int stringId = 0;

		switch (setType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + setType);
		}

		return this.getString(stringId);
	}

	/**
	 * statusText is stored even when the title view cannot be found, so the text survives for
	 * saved state and later comparisons.
	 */
	private void setTitleText(String title)
	{
		this.statusText = title;

		if (this.titleView == null)
		{
			this.titleView = (TextView) findViewById(R.id.track_title);
		}

		if (this.titleView != null)
		{
			this.titleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the expander with the storage key, current modes and this class name
	 * as id, publishes it as the manager's current playlist, and asks the manager service to
	 * expand it from the four track resource arrays and save the result. The expanded list returns
	 * through PLAYLIST_EXPANDED; refresh progress starts here and stops on that broadcast or an
	 * expansion error.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.example.gururandhawa.Audio368965.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio368965_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio368965/playlist_836034_702461_368965";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Playlist playlist = expander.build();

		Audio368965_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368965_track_files);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368965_track_titles);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368965_track_descriptions);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368965_track_types);
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio368965_playlist.json");
		intent.putExtra("com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
	 * that savePlaylistState stored under listIndex. Auto-play is decided only when both the list
	 * and the service exist; otherwise the flags stay set for onServiceConnected.
	 */
	private void refreshAdapter()
	{
		if (this.playlistView == null)
		{
			return;
		}

		if (this.playlistView.getAdapter() == null)
		{
			this.playlistView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				this.playlist,
				R.layout.audio_list_row_audio368965));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int lastVisibleItemIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(lastVisibleItemIndex);
			}
		}

		if (this.playlist != null && this.audioService != null)
		{
			boolean playlistIsLoaded;

			// Unlike onServiceConnected, which plays the requested track outright, this plays it
			// only when the service is stopped or paused on another list, so a running session is
			// not interrupted.
			if (this.autoPlayTrack >= 0)
			{
				playlistIsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || ((this.audioService.isPaused() && !playlistIsLoaded)))
				{
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else
			{
				// Returns before clearing anything when no auto-play is pending.
				if (!this.shouldAutoPlay)
				{
					return;
				}

				playlistIsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || ((this.audioService.isPaused() && !playlistIsLoaded)))
				{
					playTrack(0);
				}
			}

			this.shouldAutoPlay = false;
		}
	}

	/**
	 * A fixed file name holds the shuffle and repeat settings, unlike getPreferences, which the
	 * scroll position uses and which is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.gururandhawa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when the key is absent. valueOf never returns null, so
	 * the fallback chain below runs only when getPrefs returns null, and then prefers the activity
	 * list, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		String modeStr;

		if (prefs != null)
		{
			modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (mode == null)
		{
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's
	 * playback state and current index, in this activity's own preferences; refreshAdapter reads
	 * listIndex back. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState()
	{
		if (this.layoutManager != null)
		{
			int lastVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			if (lastVisibleItemIndex == RecyclerView.NO_POSITION)
			{
				lastVisibleItemIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", lastVisibleItemIndex);

					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void startTextBlink()
	{
		if (this.blinkHandler != null)
		{
			this.blinkHandler.start();
		}
	}

	/**
	 * Stopping can leave the text in its hidden phase, so it is forced visible; without a time
	 * view nothing is stopped.
	 */
	private void stopTextBlink()
	{
		if (this.blinkHandler != null && this.currentTimeView != null)
		{
			this.blinkHandler.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service and playlist both exist and isSamePlaylist matches;
	 * AudioServiceReceiver ignores every broadcast while this is false.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio368965_activity_title);
	}

	/**
	 * Below API level M there is no runtime check here, so this returns true.
	 */
	private boolean canWriteSettings()
	{
		// If we have WRITE_SETTINGS permission already...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& !Settings.System.canWrite(this))
		{
			return false;
		}

		return true;
	}

	/**
	 * Treats PHONE_TYPE_NONE as no telephony; a missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			int phoneType = manager.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override protected boolean isDetailActivity() { return false; }

	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() { return true; }

	/**
	 * With the menu item present, expanding its action view shows progress and progressPending is
	 * cleared; without it progressPending is set so onCreateOptionsMenu starts the progress once
	 * the menu is built.
	 */
	private void updateRefreshAction()
	{
		boolean startAnimation = false;

		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
		else
		{
			startAnimation = true;
		}

		this.progressPending = startAnimation;
	}

	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Looks the seek bar up afresh each call, since onStop drops it. When the service holds this
	 * list and has a track, the bar's max is the duration, positions and times come from the
	 * service, the progress loop starts if playing, and a seek listener is installed. Any other
	 * case disables the bar, zeroes both times, shows no_track, stops blinking and redraws the
	 * rows.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			if (this.audioService != null && isPlayingThisPlaylist())
			{
				this.seekBar.setEnabled(true);
				String text;

				//
				// Initialize controls
				//
				if (this.audioService.hasTrack())
				{
					// The title is rewritten from the service only when it looks stale: no cached
					// view, no status text, or the no_track text.
					this.seekBar.setMax(this.audioService.getDuration());

					//
					// Update the title.
					//
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
					{
						setTitleText(this.audioService.getNowPlayingText());
					}

					//
					// Update the seek bar position and start the timer.
					//
					int pos = this.audioService.getPosition();

					// A position of -1 from the service shows as 0 and 0:00; an unknown total
					// below likewise shows 0:00.
					if (pos != -1)
					{
						this.seekBar.setProgress(pos);
						text = TimeFormat.format(pos);
					}
					else
					{
						this.seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);

					//
					// Set the total length.
					//
					int total = this.audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");

					// While paused the loop is not started, so the bar holds still until a Playing
					// broadcast refreshes it.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				//
				// Set up a listener to update state.
				//
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser keeps the progress loop's own setProgress calls from seeking
						// the service back. Drags while another list plays only move the time
						// text.
						if (fromUser && Audio368965.this.audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								Audio368965.this.audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
						// Ignore
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
						// Ignore
					}
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTextBlink();
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list travels through the manager's static current playlist, set before the SAVE intent
	 * that names the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.example.gururandhawa.Audio368965.PlaylistManager.action.SAVE",
			null,
			this,
			Audio368965_PlaylistManager.class);
		intent.putExtra(
			"com.example.gururandhawa.PlaylistManager.extra.FILENAME",
			"Audio368965_playlist.json");
		Audio368965_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
	}

	/**
	 * Each entry's item id is the row position. Info needs an item at the row; ringtone also needs
	 * telephony; the notification, alarm and share entries follow their enabled flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (this.playlist != null && this.playlist.isValidIndex(position))
		{
			AudioItem audioItem = this.playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	//  Called when the activity is first created.
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Wires the controls, restores the dialog and refresh state, reads the launch extras, then
		// chooses the playlist source; the services are bound later, in onStart.
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368965_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton btn;
		btn = (ImageButton) findViewById(R.id.prev);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);

		if (btn != null)
		{
			btn.setOnClickListener(this);
		}

		boolean shouldShowTrackInfo = false;

		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		this.playlistView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);

		// Resolved only once per instance.
		if (this.appNameResId == -1)
		{
			this.appNameResId = AppDefaults.getAppNameResId(this);
		}

		// Restoring state: an open info dialog or a pending fetch sets shouldShowTrackInfo, which
		// makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			shouldShowTrackInfo = this.showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null)
			{
				shouldShowTrackInfo = true;
			}

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null)
			{
				setTitleText(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		long maxLoadPlaylistAge = 86400000L; // 1 day

		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Auto-play is wanted only on a fresh start not launched from a notification; recreation
		// and notification launches leave current playback alone.
		this.shouldAutoPlay = (savedInstanceState == null && (intent == null || !intent.getBooleanExtra("fromNotification", false)));

		// If the manager already reports a load in progress, no second request is made and the
		// result arrives through the receiver registered in onStart. A non-expandable playlist is
		// built right here from the resource arrays and shown at once.
		if (!Audio368965_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368965_track_types, R.array.Audio368965_track_files);

			if (this.playlistExpandable)
			{
				this.needRefresh = true;
				loadPlaylist((!this.showingTrackInfo && !shouldShowTrackInfo) ? maxLoadPlaylistAge : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio368965/playlist_836034_702461_368965";

				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Audio368965_track_files,
					R.array.Audio368965_track_titles,
					R.array.Audio368965_track_descriptions,
					R.array.Audio368965_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.playlistId = getClass().getName();
				this.playlist = loaded.build();

				refreshAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability; a restored instance keeps the saved
			// flags.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio368965_track_types, R.array.Audio368965_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// An expansion already running gets its refresh progress shown.
			if (Audio368965_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// -1 stands for no swatch yet; onToolbarSwatchReady applies a real one later.
		applyToolbarColors(-1);
	}

	/**
	 * The item id carries the row from onCreateItemContextMenu; NO_POSITION and unknown groups go
	 * to the superclass, and each handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position != RecyclerView.NO_POSITION)
		{
			int groupId = item.getGroupId();

			switch (groupId)
			{
				case MENU_RINGTONE:
				{
					if (this.ringtoneEnabled)
					{
						// Sound actions need two rights in turn: write settings, granted on the
						// system settings screen, then external storage, granted through the
						// permission prompt.
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_SET_RINGTONE, position);
						}
						else
						{
							requestWriteSettingsWithPermission(REQUEST_SET_RINGTONE, position);
						}
					}
					break;
				}
				case MENU_NOTIFICATION:
				{
					if (this.notificationEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_SET_NOTIFICATION, position);
						}
						else
						{
							requestWriteSettingsWithPermission(REQUEST_SET_NOTIFICATION, position);
						}
					}
					break;
				}
				case MENU_ALARM:
				{
					if (this.alarmEnabled)
					{
						if (canWriteSettings())
						{
							setAudioWithPermission(REQUEST_SET_ALARM, position);
						}
						else
						{
							requestWriteSettingsWithPermission(REQUEST_SET_ALARM, position);
						}
					}
					break;
				}
				case MENU_SHARE:
				{
					if (this.shareEnabled)
					{
						Intent sendIntent = null;
						int errorResId = -1;

						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlayingText = this.getNowPlayingText(audioItem);

								// Empty text falls back to a listening-to line with the app name.
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameResId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else
							{
								// Error
								errorResId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							// Error
							errorResId = R.string.error_no_playlist;
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
						else
						{
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case MENU_INFO:
				{
					if (this.playlist != null)
					{
						final AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							// Showing the progress dialog calls onPrepareDialog, which starts the
							// fetch for pendingItem.
							this.pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case MENU_CACHE_PLAY:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							// Download then play: the play intent, carrying row, playlist id,
							// manager prefix, title and a pending reload of the playlist file, is
							// wrapped in a PendingIntent given to the cache service with the
							// download. Each PendingIntent gets a fresh request code from
							// RequestCodes, since the platform ignores extras when matching and
							// would otherwise hand back an older one.
							final int uniqueId = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String itemTitle = audioItem.title;
							final Intent playIntent = new Intent("com.example.gururandhawa.audio.action.PLAY",
								null,
								this,
								AudioService.class);
							playIntent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);

							if (playlist != null)
							{
								playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_MANAGER_PREFIX", Audio368965_PlaylistManager.getPrefix());

							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.example.gururandhawa.extra.TITLE", itemTitle);
							}

							Intent loadIntent = Audio368965_PlaylistManager.createLoadIntent(this, "Audio368965_playlist.json");
							playIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);

							if (pendingIntent != null)
							{
								if (this.audioCacheService != null)
								{
									this.audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// With no bound cache service the same request goes out as a
									// DOWNLOAD start intent with AUTOPLAY set and the pending play
									// intent attached.
									Intent downloadIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD",
										null,
										Audio368965.this.getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case MENU_CACHE_QUEUE_ADD:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
						{
							// Queues a plain download without autoplay, with the same start-intent
							// fallback when the cache service is not bound.
							if (this.audioCacheService != null)
							{
								this.audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD",
									null,
									Audio368965.this.getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}

					break;
				}
				case MENU_CACHE_QUEUE_PRIORITY:
				{
					if (this.playlist != null && this.audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null)
						{
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}
				case MENU_PLAY_FILE_ACTION:
				case MENU_PLAY:
				{
					playTrack(position);
					break;
				}
				case MENU_PAUSE:
				{
					// Pause and stop act only when this row is the current track of the list the
					// service holds; any other row does nothing.
					if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.pendingSeek = 0;
						this.audioService.setAutoStart(false);
						final Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(svcIntent);
					}

					break;
				}
				case MENU_STOP:
				{
					if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position))
					{
						this.audioService.pendingSeek = 0;
						this.audioService.setAutoStart(false);
						final Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(svcIntent);
					}

					break;
				}
				case MENU_RESTART:
				{
					if (this.audioService != null && this.playlist != null)
					{
						// On the current track this seeks to 0 and resets its stored progress; on
						// another row only the stored progress is reset, which needs the cache
						// service. Rows redraw only when something was reset.
						boolean handledRestart = false;
						boolean isPlayingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
						boolean isThisTrack = isPlayingThisList && this.playlist.isCurrentIndex(position);

						if (isThisTrack)
						{
							this.audioService.pendingSeek = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);

							if (this.audioCacheService != null)
							{
								this.audioCacheService.setProgress(this.playlist.getTrackKey(position), 0);
							}

							handledRestart = true;
						}
						else if (this.audioCacheService != null)
						{
							this.audioCacheService.setProgress(this.playlist.getTrackKey(position), 0);
							handledRestart = true;
						}

						if (handledRestart)
						{
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}
				case MENU_CACHE_QUEUE_REMOVE:
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(position);

						if (audioItem != null)
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.example.gururandhawa.AudioCache.action.DELETE",
									null,
									Audio368965.this.getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Started from onPrepareDialog for the progress dialog. Live streams fetch their page unless
	 * the uri equals lastFailedUrl, in which case the info shows with empty details. Assets and
	 * remote files read their metadata through their own tasks. With no pending item, as after
	 * showTrackInfo has cleared it, NoPendingRunnable is posted.
	 */
	void startAsyncTasks()
	{
		AudioItem audioItem = this.pendingItem;

		if (audioItem != null)
		{
			if (audioItem.source.isLiveStream())
			{
				if (isDifferentFromLastFailedUrl(audioItem.uri))
				{
					this.pendingItem = audioItem;
					DownloadListener downloadListener = new DownloadListener(this, audioItem);
					Downloader downloader = new Downloader(downloadListener);
					this.pendingTask = downloader;
					downloader.execute(new String[]{ audioItem.uri });
				}
				else
				{
					showTrackInfo(audioItem, AudioInfo.empty());
				}
			}
			else
			{
				this.pendingItem = audioItem;
				InfoListener infoListener = new InfoListener(this, audioItem);

				if (audioItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.pendingTask = assetTask;

					try
					{
						// Assets may live in a playlist sub-folder
						String assetPath = audioItem.uri;
						// Asset uris are relative to the playlist folder: folder "sounds" and uri
						// "a.mp3" open "sounds/a.mp3"; a null or empty folder leaves the uri as
						// is.
						String folder = this.playlist.folder;

						if (folder != null && !("".equals(folder)))
						{
							assetPath = folder + "/" + assetPath;
						}

						AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[]{ assetFD });
					}
					catch (IOException e)
					{
						// On an open failure the pending pair is cleared before the failure
						// runnable is posted, so a later prepare of the progress dialog takes the
						// no-pending path.
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;

						if (this.handler != null)
						{
							Runnable runnable = new AssetFailureRunnable(Audio368965.this, audioItem);
							this.handler.post(runnable);
						}
					}
				}
				else
				{
					RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
					this.pendingTask = remoteTask;
					remoteTask.execute(new String[]{ audioItem.uri });
				}
			}
		}
		else
		{
			if (this.handler != null)
			{
				Runnable runnable = new NoPendingRunnable(Audio368965.this);
				this.handler.post(runnable);
			}
		}
	}

	/**
	 * Only the write-settings screen is handled. If granted, the stored action is retried through
	 * setAudioWithPermission, which may still ask for storage permission; if refused, the pair is
	 * cleared.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (this.permissionRequestCode != -1
					&& this.permissionTrackIndex != -1)
				{
					// Try the selected action again
					setAudioWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
				}
			}
			else
			{
				// User didn't grant the permission right.  Clean up.
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed() { super.onBackPressed(); }

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play starts the list's current row, or row 0 without a list, after handing the list
			// to the service.
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					this.audioService.pendingSeek = 0;
					final Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int itemNumber = 0;
					if (this.playlist != null) itemNumber = this.playlist.getCurrentIndex();
					svcIntent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", itemNumber);
					svcIntent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next drive the service only when it plays this list; otherwise they
				// just move the list's cursor and redraw the rows, without starting playback.
				if (this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlayingThisPlaylist())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.advance(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				String toastMessage = null;
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMessage = this.getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastMessage);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = this.getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastMessage);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						toastMessage = this.getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastMessage);
						break;
				}
			}
		}
	}

	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs cancels the task, clears the pending pair and
				// removes the dialog, so the next showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (Audio368965.this.pendingTask != null)
						{
							Audio368965.this.pendingTask.cancel(true);
							Audio368965.this.pendingTask = null;
							Audio368965.this.pendingItem = null;
							Audio368965.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it each time the dialog is
				// shown and onSaveInstanceState can read its scroll.
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								// Both dismissal routes clear showingTrackInfo, so a later
								// recreation does not reopen the dialog.
								Audio368965.this.showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio368965.this.showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Share is forced into the action bar with its icon; refresh stays only when needRefresh is
	 * set, and a refresh that started before the menu existed begins its progress now.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareMenuItem;

		if (this.shareMenuEnabled)
		{
			shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (this.needRefresh)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.progressPending)
			{
				updateRefreshAction();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any fetch still running and drops the pending item; the services are unbound in
	 * onStop, so only the reference is cleared here.
	 */
	@Override protected void onDestroy()
	{
		if (this.pendingTask != null)
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.pendingItem = null;

		// Unbind from services at onStop()
		this.audioService = null;
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved first so refreshAdapter can restore it when the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share:
			{
				String nowPlayingText = "";
				// Share text comes from the service when it has a track, prefixed by listening_to
				// unless it is the no_track text, plus the uri of a remote item; otherwise from
				// the playlist's current item; and with nothing, a listening-to line with the app
				// name.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					nowPlayingText = this.audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					else
					{
						nowPlayingText = "";
					}

					AudioItem audioItem = this.audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = this.playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(audioItem);
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, this.appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Scrolls to the current track's row; without one, says so.
				if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Scrolls only; playback is not started.
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
					handled = true;
					break;
				}

				String message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The repeat choices need a playlist; without one handled stays false and the item
			// goes to the superclass.
			case R.id.repeat_mode_off:
			{
				if (this.playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				this.setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}

		// Items not handled above go to the superclass, and its answer is returned.
		if (!handled)
		{
			boolean handledBySuper = super.onOptionsItemSelected(item);

			if (!handledBySuper)
			{
				handled = false;
			}
			else
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Scroll position and playback state are written on every pause, so they are current when
	 * refreshAdapter next runs.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		savePlaylistState();
		this.retainedInstance = false;
	}

	/**
	 * Runs on every show of a managed dialog. For the info dialog it sets the title, or the
	 * no-title text when empty, and shows each of artist, album, year, stream status and
	 * description with heading and divider only when its text is non-empty. For the progress
	 * dialog each show starts a fetch.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView textField;

				// Title
				textField = (TextView) this.trackInfoView.findViewById(R.id.title_text);

				if (textField != null)
				{
					String title = "";

					if (this.trackTitle != null && this.trackTitle.length() > 0)
					{
						title = this.trackTitle;
					}
					else
					{
						title = getString(R.string.track_has_no_title);
					}

					textField.setText(title);
				}

				// Artist
				final View headingArtist = this.trackInfoView.findViewById(R.id.artist_heading);
				final View lineArtist = this.trackInfoView.findViewById(R.id.artist_line);
				textField = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackArtist != null && this.trackArtist.length() > 0)
				{
					if (headingArtist != null)
					{
						headingArtist.setVisibility(View.VISIBLE);
					}

					if (lineArtist != null)
					{
						lineArtist.setVisibility(View.VISIBLE);
					}

					if (textField != null)
					{
						textField.setText(this.trackArtist);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingArtist != null)
					{
						headingArtist.setVisibility(View.GONE);
					}

					if (lineArtist != null)
					{
						lineArtist.setVisibility(View.GONE);
					}

					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}

				// Album
				final View headingAlbum = this.trackInfoView.findViewById(R.id.album_heading);
				final View lineAlbum = this.trackInfoView.findViewById(R.id.album_line);
				textField = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackAlbum != null && this.trackAlbum.length() > 0)
				{
					if (headingAlbum != null)
					{
						headingAlbum.setVisibility(View.VISIBLE);
					}

					if (lineAlbum != null)
					{
						lineAlbum.setVisibility(View.VISIBLE);
					}

					if (textField != null)
					{
						textField.setText(this.trackAlbum);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingAlbum != null)
					{
						headingAlbum.setVisibility(View.GONE);
					}

					if (lineAlbum != null)
					{
						lineAlbum.setVisibility(View.GONE);
					}

					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}

				// Year
				final View headingYear = this.trackInfoView.findViewById(R.id.year_heading);
				final View lineYear = this.trackInfoView.findViewById(R.id.year_line);
				textField = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackYear != null && this.trackYear.length() > 0)
				{
					if (headingYear != null)
					{
						headingYear.setVisibility(View.VISIBLE);
					}

					if (lineYear != null)
					{
						lineYear.setVisibility(View.VISIBLE);
					}

					if (textField != null)
					{
						textField.setText(this.trackYear);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingYear != null)
					{
						headingYear.setVisibility(View.GONE);
					}

					if (lineYear != null)
					{
						lineYear.setVisibility(View.GONE);
					}

					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				final View headingShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View lineShoutcast = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textField = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
				{
					if (headingShoutcast != null)
					{
						headingShoutcast.setVisibility(View.VISIBLE);
					}

					if (lineShoutcast != null)
					{
						lineShoutcast.setVisibility(View.VISIBLE);
					}

					if (textField != null)
					{
						textField.setText(this.trackShoutcast);
						textField.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingShoutcast != null)
					{
						headingShoutcast.setVisibility(View.GONE);
					}

					if (lineShoutcast != null)
					{
						lineShoutcast.setVisibility(View.GONE);
					}

					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}

				// Description
				final View headingDescription = this.trackInfoView.findViewById(R.id.description_heading);
				final View lineDescription = this.trackInfoView.findViewById(R.id.description_line);
				textField = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackDescription != null && this.trackDescription.length() > 0)
				{
					if (headingDescription != null)
					{
						headingDescription.setVisibility(View.VISIBLE);
					}

					if (lineDescription != null)
					{
						lineDescription.setVisibility(View.VISIBLE);
					}

					if (textField != null)
					{
						textField.setText(this.trackDescription);
						textField.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Restore the scroll position once the view is laid out
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, Audio368965.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingDescription != null)
					{
						headingDescription.setVisibility(View.GONE);
					}

					if (lineDescription != null)
					{
						lineDescription.setVisibility(View.GONE);
					}

					if (textField != null)
					{
						textField.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			startAsyncTasks();
		}
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				int id = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;

				item = submenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();

			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = submenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An empty grantResults array means the request was interrupted; only a grant runs the stored
	 * row's action. The pair is cleared for every code, including codes passed to the superclass.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * On return to the activity an expandable list is refreshed by status: EXPANDED expands again
	 * from resources, SAVED reloads the file with a one-day age, and any other status leaves it
	 * alone.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio368965_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxLoadPlaylistAge = 86400000L; // 1 day
				loadPlaylist(maxLoadPlaylistAge);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is pending; its presence makes onCreate take the
		// info path.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll offset is read from the live dialog view, since trackInfoScrollY is otherwise
		// only set on restore or when the dialog opens.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = null;
			scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service with a START intent unless a bind is done or pending, binds the
	 * cache service, registers each of the three local receivers once, and refreshes the controls,
	 * which show the idle state until the service connects.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.example.gururandhawa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound)
		{
			// bindService's return becomes cacheBound, so a failed bind is tried again on the next
			// onStart.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.gururandhawa.broadcast.STATE_CHANGED");
			filter.addAction("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.gururandhawa.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.gururandhawa.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.gururandhawa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.gururandhawa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.gururandhawa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless a save is already under way, cancels the cache sync, unbinds
	 * both services, unregisters the receivers, drops the cached title and seek views so later
	 * lookups find fresh ones, and stops refresh progress.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		if (this.playlistExpandable && !Audio368965_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}

		// Unbinds after a completed bind and one still in flight.
		if (this.serviceBound || this.serviceBinding)
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * backgroundSwatch -1 means no background color; the action swatch is applied either way, with
	 * -1 handled inside applyToolbarColors.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundSwatch, int actionIconSwatch)
	{
		if (backgroundSwatch != -1)
		{
			this.toolbarColor = backgroundSwatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(actionIconSwatch);
	}

	@Override protected void onUserLeaveHint()
	{
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the playlist manager's results and installs each loaded or expanded list as the
	 * activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// serviceSync is decided against the old list, before this.playlist is replaced:
				// the service follows the new list only when it held none or the same playlist
				// before.
				boolean serviceSync = Audio368965.this.audioService != null
					&& (Audio368965.this.audioService.getPlaylist() == null
						|| Audio368965.this.audioService.getPlaylist().isSamePlaylist(Audio368965.this.playlist));
				// The saved shuffle and repeat modes override whatever the loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio368965_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio368965.this.playlist = playlist;

					// Use current setting
					Audio368965.this.playlist.repeatMode = repeatMode;

					Audio368965.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio368965.this.playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Automatically save the playlist so it persists if app is killed
					Audio368965.this.savePlaylist();

					// After syncServicePlaylist, the list is sent again and pendingSeek cleared
					// only under the serviceSync condition computed before the swap.
					if (serviceSync)
					{
						Audio368965.this.audioService.setPlaylist(Audio368965.this.playlist);
						Audio368965.this.audioService.pendingSeek = 0;
					}

					Audio368965.this.refreshPlaybackUi();

					if (Audio368965.this.audioService != null && Audio368965.this.isPlayingThisPlaylist()
						&& Audio368965.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTextBlink();
					}
				}
			}
			else if ("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without the immediate save, since the expand request
				// already asked for one; the refresh progress ends whether or not a list came
				// back.
				boolean serviceSync = Audio368965.this.audioService != null
					&& (Audio368965.this.audioService.getPlaylist() == null
						|| Audio368965.this.audioService.getPlaylist().isSamePlaylist(Audio368965.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio368965_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio368965.this.playlist = playlist;

					// Use current setting
					Audio368965.this.playlist.repeatMode = repeatMode;

					Audio368965.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio368965.this.playlist);

					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceSync)
					{
						Audio368965.this.audioService.setPlaylist(Audio368965.this.playlist);
						Audio368965.this.audioService.pendingSeek = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.example.gururandhawa.Audio368965.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs action here: it ends the refresh progress. Load
				// and save errors are passed over.
				String status = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	//
	// Receives updates from the audio service.
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts are dropped while the service holds a different playlist, so another list's
		 * playback does not touch this screen.
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!Audio368965.this.isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.example.gururandhawa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.example.gururandhawa.extra.STATE");
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);

				switch (playbackState)
				{
					// Preparing shows pause and resets the position; Stopped resets the bar and
					// time and blanks the title unless it reads no_track; Playing refreshes
					// everything and so restarts the progress loop; Paused shows play and blinks
					// the time.
					case Preparing:
					{
						if (Audio368965.this.audioService != null)
						{
							setTitleText(Audio368965.this.audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTextBlink();

						if (Audio368965.this.seekBar != null)
						{
							Audio368965.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						if (Audio368965.this.seekBar == null)
						{
							Audio368965.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (Audio368965.this.seekBar != null)
						{
							Audio368965.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTextBlink();

						// Clear text unless no track is shown
						if (Audio368965.this.statusText != null && !Audio368965.this.statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}

						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTextBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTextBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the rows and reruns the cache sync so row statuses
				// follow the player.
				RecyclerView.Adapter adapter = Audio368965.this.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				startCacheSync();
			}
			else if ("com.example.gururandhawa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio368965.this.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.example.gururandhawa.extra.SEEK_POSITION", 0);
					Audio368965.this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.example.gururandhawa.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text arriving while the service is stopped
				// blanks the title, unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (Audio368965.this.audioService != null && Audio368965.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						// Service no longer playing
						if (Audio368965.this.statusText != null && !Audio368965.this.statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTitleText(nowPlayingText);

			}
			else if ("com.example.gururandhawa.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.example.gururandhawa.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.example.gururandhawa.extra.ERROR_MESSAGE");

				// An error message replaces the title; no other state changes.
				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Runs a new cache sync in place of one still running, once the cache service is bound.
	 */
	private void startCacheSync()
	{
		if (this.audioCacheService == null)
		{
			return;
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
		}

		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	// Brings cache states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services through it from the worker thread.
		 */
		Audio368965 activity;

		/**
		 * For each item with a downloaded entry it first reconciles the saved flag with disk: a
		 * cached entry whose file is gone, or with caching off, is unsaved; a DOWNLOADED entry not
		 * yet flagged is marked saved when its file exists and reset to NONE otherwise. The result
		 * tells onPostExecute whether anything changed.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (this.activity.playlist != null && this.activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (this.activity.audioService != null)
				{
					boolean matched = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// When the service plays another list, items are compared with
					// AudioItem.empty(), and the current-track update below also requires matched.
					AudioItem currentItem = matched ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (this.activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached)
								{
									if (!(cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
									{
										this.activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued entries are downloaded when auto-download is on; a
								// PLAYING or STREAMING entry that is no longer the current track
								// becomes STOPPED.
								if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										this.activity.audioCacheService.download(item.uri);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!matched || !isCurrent))
								{
									// No longer the current track
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged when stopped.
							if (matched && isCurrent)
							{
								CacheItem.CacheStatus newStatus;

								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}

									newStatus = CacheItem.CacheStatus.PAUSED;
								}

								this.activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the saved flag is reconciled; play statuses are left
					// alone.
					int trackCount = this.activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;

							if (this.activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached)
								{
									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}

									this.activity.audioCacheService.setSaved(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (cacheEnabled && this.activity.cacheFileExists(cacheItem.fileName))
									{
										this.activity.audioCacheService.setSaved(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override protected final void onCancelled()
		{
		}

		@Override protected final void onPostExecute(Object result)
		{
			Boolean changedObj = (Boolean) result;

			// Rows are redrawn only when the task was not cancelled and changed something.
			if (!this.isCancelled() && changedObj && this.activity.playlistView != null)
			{
				// Update UI
				RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
