/*
 * Shows one playlist of audio tracks in a list, with play, pause, seek, previous, next, shuffle
 * and repeat controls that drive a bound AudioService, and keeps each track's download state in
 * step through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or requested from Audio369232_PlaylistManager through load, expand and save intents,
 * whose answers come back as local broadcasts to PlaylistManagerReceiver. Between onStart and
 * onStop the activity holds both service bindings and its broadcast receivers, and playback state
 * broadcasts from the service update the seek bar, title and buttons. Long-pressing a row offers
 * track info, sharing, and setting the track as ringtone, notification or alarm sound, which first
 * passes through the write-settings and storage permission steps. Shuffle and repeat modes are
 * kept in shared preferences and copied to both the local and the service playlist.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item click and
 * context menu listener, so row taps come in through onItemClick and row long-presses through
 * onCreateItemContextMenu.
 */
public class Audio369232 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Set in onCreate without a null check, and several methods later call
	 * recyclerView.getAdapter() directly, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Together with notificationEnabled, ringtoneEnabled and shareEnabled this gates both which
	 * context menu entries are added and whether onContextItemSelected acts on them; all four
	 * start true and this class never changes them.
	 */
	private boolean alarmEnabled = true;
	private AudioCacheApi serviceCallback;

	/**
	 * Set when cacheConnection connects and cleared in onStop; while it is null, cache actions are
	 * sent to AudioCacheService as started-service intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * At most one sync is kept here: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	private boolean shareEnabled = true;

	/**
	 * These trackInfo fields hold the text of the track info dialog; fillTrackInfo writes them,
	 * updateTrackInfo shows them, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	/**
	 * True from just before dialog 2 is shown until its OK button or cancel; updateTrackInfo only
	 * fills the view while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's scroll view, read when state is saved and applied after
	 * the description is filled in.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched; it is saved as a parcelable so that onCreate knows a
	 * lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup task, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream URL equal to this one is not downloaded again; the dialog shows empty info
	 * instead. Declared volatile so a write on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;

	/**
	 * pendingPermissionCode holds the menu group (1 to 3) and pendingTrackIndex the track index
	 * while a permission answer is awaited. A value of -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	private boolean notificationEnabled = true;

	private boolean ringtoneEnabled = true;

	/**
	 * Reused by showToast, so each new message replaces the text of the same toast instead of
	 * queuing a new one.
	 */
	private Toast toast = null;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * True only on a fresh launch that did not come from the notification; the first of
	 * onServiceConnected or refreshList that sees a ready playlist and service consumes it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Created in onCreate, before onStart uses it to register the receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Decides whether the refresh menu item is kept; it follows playlistExpandable on a fresh
	 * start and is restored from saved state otherwise.
	 */
	private boolean needRefresh;

	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; an expandable playlist
	 * is loaded, expanded and saved through the playlist manager, a plain one is built directly.
	 */
	private boolean playlistExpandable;
	private boolean showShareAction = true;

	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts the animation once refreshItem is found.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;

	/**
	 * Taken from bindService's return value in onStart, so it is true as soon as binding succeeded
	 * as a request, before the connection callback arrives.
	 */
	private boolean cacheServiceBound;

	private int pendingPermissionCode = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The activity's own playlist; it can be replaced by the service's matching instance in
	 * onServiceConnected or by the manager's in PlaylistManagerReceiver, and each replacement also
	 * updates the adapter.
	 */
	private Playlist playlist;

	/**
	 * Looked up again on every refreshControls call and dropped in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Nulled in playTrack and onStop so that refreshControls treats the title as unknown and takes
	 * it from the service again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Inflated in onCreateDialog(2) and searched by updateTrackInfo and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Replaced by applyThemeColors when the toolbar theme attribute resolves or a toolbar swatch
	 * colour arrives; used for playing controls and active indicators.
	 */
	private int activeColor = -536870913;

	/**
	 * Derived from activeColor by ThemeUtils.getInactiveColor and used to tint shuffle and repeat
	 * while they are off.
	 */
	private int inactiveColor = -536870913;

	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Marks a bind call that has been made, so onStart does not bind a second time while the
	 * connection is pending and onStop unbinds even if the connection never arrived.
	 */
	private boolean bindRequested = false;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set true when the framework asks for a non-configuration instance and reset in every
	 * onPause.
	 */
	private boolean retainingInstance;

	private int toolbarColor;

	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper; dialog
	 * work from lookup callbacks goes through it.
	 */
	private final Handler uiHandler = new Handler();

	int appNameResId = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track was
	 * requested, and it is reset to -1 once used.
	 */
	private int autoPlayIndex = -1;

	private int lastRotation = -1;

	/**
	 * Binds the activity to AudioService. On connection it syncs playlists in both directions,
	 * runs any requested auto-play, and refreshes the controls and the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is taken from the binder's serviceReference; the null checks
			// below cover an empty reference.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Runs before the playlist hand-over, so the controls only show a track here if the
			// service already plays a playlist that matches this one.
			refreshControls();
      
			if( audioService != null ) {
        // Paused playback on this playlist resumes the blinking of the current time.
        if (isPlayingThisPlaylist()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (Audio369232.this.blinkRunner != null) Audio369232.this.blinkRunner.start();
          }
        }
      }

      // If the service has no playlist yet, hand it ours; if it already plays a matching one, adopt it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.pendingSeek = 0;
          audioService.setAutoStart(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's instance means index and state changes the service makes are
            // seen here, and the adapter is switched to the same object so rows reflect them.
            playlist = servicePlaylist;
            audioService.pendingSeek = 0;
            audioService.setAutoStart(false);

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Play if requested by the launching intent; track 0 only when the service is stopped,
        // or paused on another playlist.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          // Example: service paused on another playlist, track 0 of this one starts; service
          // paused on this playlist, nothing happens, so returning to the screen does not restart
          // the paused track.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(0);
          }
          autoPlayFirst = false;
        }
      }

			// Indicators come from the stored modes, which setShuffleMode and setRepeatMode keep
			// in shared preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// bindRequested is left set, so onStop still calls unbindService for this connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache file is set and the activity's own cache file merged before the sync
			// starts, since the sync reads download state through this service.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio369232_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// audioCacheService itself is not cleared here; onStop clears it.
			serviceCallback = null;
		}
	};
	private AudioService audioService;

	/**
	 * Looks the view up lazily and skips the update if the layout has no total-time view.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Gate used by most playback actions and by AudioServiceReceiver: false when either side is
	 * missing or isSamePlaylist says the service plays something else.
	 */
	private boolean isPlayingThisPlaylist() {
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Maps the three RingtoneManager types to a label for messages; any other value throws
	 * IllegalArgumentException, and every caller in this class passes one of the three.
	 */
	private String getTypeLabel(int type) {
		int resId;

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

	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text still reaches saved state.
	 */
	private void setTrackTitle(String s) {

		statusText = s;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for TYPE_RINGTONE only, that the device
	 * has telephony; each failure shows a long toast. On success SetRingtoneService gets the item,
	 * the playlist folder and the type as extras.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
				} else {
					// Ringtone must be set from a mobile device.
					if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						// Notification and alarm sounds pass this branch even on a device without
						// telephony.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.gururandhawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.gururandhawa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int i) {
		// Negative positions are dropped before they reach playTrack.
		if (i < 0) {
			return;
		}

		playTrack(i);
	}

	/**
	 * Moves the playlist's current index even when no service is connected. With a service, it
	 * hands over this playlist with a zero pending seek and no auto start, then starts the play
	 * action with TRACK_INDEX. If the service is not bound yet, it binds with the same intent and
	 * returns; onServiceConnected refreshes the controls later.
	 */
	private void playTrack(int i) {
		if( playlist != null )
			playlist.setCurrentIndex(i);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingSeek = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the cached view makes the next refreshControls take the title from the
			// service.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshControls();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
  /**
   * Builds "title (artist, album, year)" from the non-empty parts, for example title "T", artist
   * "A", no album, year "2001" gives "T (A, 2001)", and album "LP" with year "1999" alone gives "T
   * (LP, 1999)". A remote item adds a space and its URI; an item without a title gives just its
   * URI. The result always passes through the listening_to format, even when the label is empty.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          label = title + " (";
          if (hasArtist) {
            label += artist;
            if (hasAlbum) {
              label += ", " + album;
            }
            if (hasYear) {
              label += ", " + year;
            }
          } else {
            if (hasAlbum) {
              label += album;
              if (hasYear) {
                label += ", " + year;
              }
            } else if (hasYear) {
              label += year;
            }
          }
          label = label + ")";
        } else {
          label = title;
        }
        if (item.isRemote()) {
          if (label.length() > 0) {
            label += " ";
          }
          label = label + item.uri;
        }
      } else {
        String s = item.uri;
        if (s != null && s.length() > 0) {
          label = item.uri;
        }
      }
    }
    label = getString(R.string.listening_to, label);
    return label;
  }

	/**
	 * Items with id -1 go to the base class. Groups 1 to 3 first need the system write-settings
	 * grant, then storage permission, before SetRingtoneService starts; group 4 shares a text
	 * label; group 6 opens the info lookup; groups 11 to 19 drive downloads and playback of one
	 * row. A break out of the switch still reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int i = menuItem.getItemId();
		if (i == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int group = menuItem.getGroupId();
		switch (group) {
			case 1:
				if (ringtoneEnabled) {
					// Without the write-settings grant, a dialog leads to the system settings
					// screen, and onActivityResult with code 50 picks the request up again from
					// the pending fields.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, i);
					} else {
						requestWriteSettingsWithPermission(1, i);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, i);
					} else {
						requestWriteSettingsWithPermission(2, i);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, i);
					} else {
						requestWriteSettingsWithPermission(3, i);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
              String shareText = buildTrackLabel(item);
              // Empty only if the listening_to format itself yields nothing; then the app name is
              // used.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						pendingItem = item;
						// Showing dialog 3 is what starts the lookup, in onPrepareDialog.
						showDialog(3);
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null && item.isCacheable() && !item.source.isLiveStream()) {

						// A fresh request code keeps this PendingIntent from matching and
						// replacing another one the app created for the same service.
						int code = RequestCodes.next();
						
						String title = item.title;
						
						// Create the main intent.
						//
						Intent mainIntent = new Intent("com.example.gururandhawa.audio.action.PLAY", null, this, AudioService.class);
						mainIntent.putExtra("com.example.gururandhawa.extra.TRACK_INDEX", i);
						mainIntent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							mainIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_ID", playlist.id);
						}
						mainIntent.putExtra("com.example.gururandhawa.extra.PLAYLIST_MANAGER_PREFIX", Audio369232_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							mainIntent.putExtra("com.example.gururandhawa.extra.TITLE", title);
						}
						
						// Create the load intent.
						//
						Intent load = Audio369232_PlaylistManager.createLoadIntent(
							this,
							"Audio369232_playlist.json");

						// The playlist load request travels inside the play intent as a
						// PendingIntent, with its own fresh request code.
						mainIntent.putExtra(
							"com.example.gururandhawa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load, 0));

						// Started by the cache service once the download has finished.
						//
						PendingIntent autoPlayIntent = PendingIntent.getService(this, code, mainIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.uri, false, true, autoPlayIntent);
							} else {
								// Without a bound cache service the same download request is sent
								// as a started-service intent on the application context.
								Intent downloadIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null && item.isCacheable() && !item.source.isLiveStream()) {

						if (audioCacheService != null) {
							// Downloads without the auto-play PendingIntent that group 11
							// attaches.
							audioCacheService.download(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.example.gururandhawa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.example.gururandhawa.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						// Cancelling needs the bound cache service; without it this group falls
						// through as unhandled work.
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.example.gururandhawa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.gururandhawa.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Just play it.
				playTrack(i);
				return true;
			case 16:
				// Pause, like stop in group 17, only acts on the row that is the current track of
				// the playlist the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.pendingSeek = 0;
			    audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {

					audioService.pendingSeek = 0;
			    audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 18:
				// Resetting the current track rewinds the service to 0 and clears its stored
				// progress; any other track only has its stored progress cleared, which needs the
				// cache service. The adapter is redrawn so the rows show the new progress.
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {

						audioService.pendingSeek = 0;
			      audioService.setAutoStart(false);
			      audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(i), 0);
						}
						handled = true;

					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(i), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio369232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared parent checker whether the parent activity can be reached for the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 comes back from the system write-settings screen; its result code is not
		// used, so the grant is checked again. With the grant, the stored group and track move on
		// to the storage permission step; without it, the pending request is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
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
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each step showing a toast.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {
				case OFF: { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break; }
				case ONE_TRACK: { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break; }
				case ALL_TRACKS: { setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break; }
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio369232_activity_title);


		// The controls stub is inflated before the buttons are looked up. With NO_ID the inflated
		// root keeps the id from its own layout instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if( btn != null ) {
			btn.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
		
		// A value of -1 marks appNameResId as unset. The value is later passed to
		// AppDefaults.getAppName.
		if (appNameResId == -1) {
			appNameResId = AppDefaults.getAppNameResId(this);
		}

		boolean restoringTrackInfo = false;
		// restoringTrackInfo becomes true when the info dialog was showing or a lookup was in
		// progress, and it changes the saved-playlist age passed below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Process play/stop tracks.
	  Intent intentP = getIntent();
	  boolean fromNotification = false;
	  if (intentP != null) {
	    // An auto-play request is read every time; coming from the notification suppresses
	    // auto-play of the first track.
	    autoPlayIndex = intentP.getIntExtra("AutoPlayTrack", -1);
	    fromNotification = intentP.getBooleanExtra("fromNotification", false);
	  }
	  // Example: a launch from the launcher gives true, a recreation after rotation gives false
	  // because saved state exists, and a launch from the notification gives false.
	  autoPlayFirst = savedInstanceState == null && !fromNotification;
	  
	  // Load or build the playlist, unless the playlist manager is already working on it.
		//
		if(Audio369232_PlaylistManager.isLoadingOrExpanding(this)) {
			// While the manager is busy, the flags are computed only on a fresh start; after
			// recreation they were restored from saved state above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio369232_track_types,
					R.array.Audio369232_track_files);
				needRefresh = playlistExpandable;
			}
			if( Audio369232_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio369232_track_types, R.array.Audio369232_track_files);
			if( playlistExpandable ) {
				needRefresh = true;

				// Restore the saved playlist if it is less than a day old.
				long age = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(age);
			}
			else {
				// A playlist that is not expandable is built synchronously from the resource
				// arrays, with the class name as its id and the stored modes, and refreshList
				// installs it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio369232/playlist_836034_702461_369232";
				expander = expander.fromResources(
						this,
						R.array.Audio369232_track_files,
						R.array.Audio369232_track_titles,
						R.array.Audio369232_track_descriptions,
						R.array.Audio369232_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();

				playlist = expander.build();
				refreshList();
			}

		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors take the colour from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maximum age;
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers arrive in PlaylistManagerReceiver, and
	 * NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long ageMillisecs) {
		Intent load = new Intent("com.example.gururandhawa.Audio369232.PlaylistManager.action.LOAD", null, this, Audio369232_PlaylistManager.class);
		load.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369232_playlist.json");
		load.putExtra("com.example.gururandhawa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
		startService(load);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			{
				Context appContext = this;
				LayoutInflater layoutInflater = LayoutInflater.from(appContext);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
		case 3:
			{
				ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface arg0) {
						// Cancelling acts only when a task is pending; it stops the task, drops
						// the pending item and removes the managed spinner dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio369232.this.removeDialog(3);
						}
					}
				});
				dialog = pDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
			
		if( showShareAction ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if( needRefresh ) {
			refreshItem = menu.findItem(R.id.refresh);
			if( refreshPending ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// Just in case a pending download comes in post-cancel.
		if (pendingTask != null) {
			// Cancelled here so a lookup finishing after the activity is gone does not reach it.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			
			case R.id.goto_current_track:
				// Scrolls to the current track's row; without one, says so.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
				case R.id.refresh:
				{
					// The list position is stored before the refresh, so the rows can scroll back
					// to it when the expanded playlist arrives.
					savePlaybackState();
					expandPlaylist();
					
					handled = true;
				}
					break;
			case R.id.share:
				{
					String label = "";
					
					AudioItem item;
					// The label comes from the service's now-playing text, unless it is empty or
					// the no_track text, plus the URI of a remote item. Without a service track,
					// the playlist's current item is labelled instead.
					if (audioService != null && audioService.hasTrack()) {
						String statusText = audioService.getNowPlayingText();
						if (statusText != null &&
								statusText.length() > 0 &&
							!statusText.equals(getString(R.string.no_track))) {

							label = getString(R.string.listening_to, statusText);

						}
						item = audioService.getCurrentItem();
						if (item != null && item.isRemote()) {
							if (label.length() > 0) {
								label = label + " ";
							}
							label = label + item.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						label = buildTrackLabel(playlist.getCurrentItem());
					}
					
					// Falls back to the app name, looked up with appNameResId.
					if (label.length() == 0) {
					  label = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameResId));
					}
					
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, label);
					startActivity(sendIntent);
					
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
		}
		if (!handled) {
			if( super.onOptionsItemSelected(menuItem) )
				return true;
			else
				return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position and playback state whenever the activity leaves the foreground.
		savePlaybackState();
		
		retainingInstance = false;
	}

	/**
	 * Writes the first fully visible row, 0 when none is, plus the playlist's playback state name
	 * and current index to the activity's own preferences; refreshList reads listIndex back.
	 * commit writes synchronously.
	 */
	private void savePlaybackState() {
		if( layoutManager != null ) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( visiblePosition == RecyclerView.NO_POSITION ) {
				visiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt("listIndex", visiblePosition);
					if( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			updateTrackInfo();
		} else if (id == 3) {
			// Dialog 3 is where the fetch starts. A null pendingItem removes the spinner and says so.
			final AudioItem item = pendingItem;
			if (item != null) {

				if (item.source.isLiveStream()) {

					if (this.isDifferentFromLastFailedUrl(item.uri)) {
						pendingItem = item;
						Downloader.LoadListener callback = new Audio369232_TrackLoadListener(this, item);
						Downloader downloader = new Downloader(callback);
						pendingTask = downloader;
						downloader.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose URL failed before skips the download and shows its
					// dialog with empty info.
					onTrackInfoReceived(item, AudioInfo.empty());
					return;
				}
				pendingItem = item;

				TrackInfoCallback callback = new Audio369232_TrackInfoDialogCallback(this, item);

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					pendingTask = assetTask;
					try {
						String filename = item.uri;
						// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
						// empty or null folder leaves the uri as it is.
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Audio369232_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Audio369232_UnableToGetTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * Fills the info dialog's view from the trackInfo fields while it shows.
	 */
	void updateTrackInfo() {
			// The title falls back to the track_has_no_title text. The artist, album, year,
			// shoutcast and description sections each show their heading, line and text only when
			// the value is non-empty, and are hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the view has been laid out
							// with the new description.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
	}

	private boolean isDifferentFromLastFailedUrl(String uri) {
		// A null URI gives false, so a live stream without a URI goes straight to empty info.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	/**
	 * Clears the pending lookup, then on the handler's thread removes the spinner, fills the
	 * fields and shows dialog 2. showingTrackInfo is set before showDialog because
	 * updateTrackInfo, called from onPrepareDialog, only fills the view while it is true.
	 */
	void onTrackInfoReceived(final AudioItem item, final AudioInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {
					Audio369232.this.removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio369232.this.showDialog(2);
				}
			});
		}
	}

	/** Ends the lookup: no task or item is pending any more. */
	void finishTrackInfoLookup() {
		pendingTask = null;
		pendingItem = null;
	}

	/** The info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private void fillTrackInfo(AudioItem item, AudioInfo info) {
		String shoutcast;
		// Info counts as present only when it is non-null and not the very object
		// AudioInfo.empty() returns. The stream name follows the item title after two line
		// separators, and a status of 0 is shown as offline.
		if (info != null && info != AudioInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamName() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared for every lookup; only the title, shoutcast block and
		// the item's own description are shown.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				mode = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				int id;
				switch (getRepeatMode()) {
					default:
					case OFF: { id = R.id.repeat_mode_off; break; }
					case ONE_TRACK: { id = R.id.repeat_mode_single; break; }
					case ALL_TRACKS: { id = R.id.repeat_mode_all; break; }
				}
				mode = subMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio369232_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Update.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped while a bind is pending or connected, so a playTrack bind and this one do not
		// overlap.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.example.gururandhawa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.gururandhawa.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);

		}
		if (!cacheServiceBound) {
			// Set from bindService's return value, so onStop unbinds this connection even if it
			// never connected.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.example.gururandhawa.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.example.gururandhawa.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.example.gururandhawa.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.example.gururandhawa.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.gururandhawa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.gururandhawa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshControls();
	}

	private void refreshControls() {
		// With the service playing this playlist, the bar takes the duration, position and title
		// from the service, and a 1000 ms progress update is scheduled while it plays. Otherwise
		// everything is reset to zero and no_track and the list is redrawn. A position or duration
		// of -1 is shown as 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if( seekBar != null ) {

			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);
				
				if (audioService.hasTrack()) {
					
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, nothing has been recorded yet, or the title still reads no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is on this playlist; the
						// time label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist() ) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}
	
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());

			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeView();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing this playlist; in every other case play
		// is shown.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void showTimeView() {
		// Stops the paused blink and leaves the time visible; nothing happens before the time view
		// has been looked up.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if( playlistExpandable && !Audio369232_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int bgColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(bgColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With bgColor -1 the active colour comes from the toolbar theme's foreground; if the theme
	 * attribute does not resolve, the previous activeColor is kept. The inactive colour is derived
	 * from the active one, and shuffle and repeat are tinted inactive until their indicators are
	 * updated.
	 */
	private void applyThemeColors(int bgColor) {
		if (bgColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				Context themeContext = ThemeUtils.createThemedContext(this, theme);
				bgColor = ThemeUtils.getForegroundColor(themeContext);
				activeColor = bgColor;
			}
		} else {
			activeColor = bgColor;
		}

		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themeContext = ThemeUtils.createThemedContext(this, theme);
			inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Also true when the TelephonyManager is unavailable; false only for phone type NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity's
	 * own preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.gururandhawa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL; the playlist, service and default fallbacks below
	 * apply only when getPrefs returns null. A stored name that is not a ShuffleMode constant
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE keeps the icon with the
	 * active colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showToast(String message) {

		// Null or empty messages are ignored.
		if( message != null && message.length() > 0 ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, stores the
	 * mode so getRepeatMode returns it, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
	  if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * On SHUFFLE the local playlist is reshuffled at once; the stored mode is updated after the
	 * indicator so the next getShuffleMode returns it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Apply the mode to the service's playlist too, shuffling it unless it is this one.
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.sameAs(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

	  updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	/**
	 * Stores the group and track first, because the permission answer arrives later and reads
	 * them. Without storage permission it either explains and then asks, or asks directly, using
	 * the group as request code. With the permission it starts SetRingtoneService at once and
	 * clears the pending request.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
	
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio369232.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Stores the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult handles, while Cancel or
	 * dismissing clears the pending request.
	 */
	private void requestWriteSettingsWithPermission(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageIntent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(manageIntent, 50);
						break;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 no runtime grant exists for writing settings, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * Both buttons share one listener, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * False without a cache service or with an empty name; the service resolves the name to a
	 * path, which is checked on disk.
	 */
	private boolean cachedFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getPath(filename)).exists();
	}

	/**
	 * Runs a new cache sync in place of one still running, once the cache service is bound.
	 */
	private void startCacheSync() {
		if (audioCacheService == null) {
			return;
		}
		// Cancelling only requests that the old task stop; its loop checks isCancelled between
		// tracks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles each track's cache record with the files on disk and with playback, on a
	 * background thread that reads the activity's fields directly. A saved record whose file is
	 * gone, or with caching off, is unsaved; a downloaded record is saved or reset to NONE; queued
	 * records download when auto-download is on; playing or streaming records of other tracks
	 * become STOPPED; the current track takes the service's state. Any change redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio369232 activity;
	
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean updated = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current one, and status writes below are gated by isPlaylist anyway.
					AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int id = 0; id < size && !isCancelled(); id++) {
						AudioItem item = activity.playlist.getItem(id);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameTrack(current);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									updated = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									updated = true;
								}
							}
							if (isPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its status.
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								updated = true;
							}
						}
					}
				} else {
					// Without the player service only the saved and downloaded reconciliation
					// runs; playback status is left alone.
					int size = activity.playlist.size();
					for (int id = 0; id < size && !isCancelled(); id++) {
						AudioItem item = activity.playlist.getItem(id);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}
	
		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// A cancelled task, for example one stopped in onStop, does not redraw the list.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Makes the current time blink while playback is paused.
	private Blinker blinkRunner = new Blinker(new Runnable() {
	
		@Override
		public final void run() {
			// Alternates the current time between visible and invisible on each run; the null
			// check covers a time view that has not been looked up yet.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service's position and reschedules itself every
	 * 1000 ms while the service plays; it stops once playback ends. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
        if (audioService != null) {
          if(seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormat.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }
             if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
             }
          }
        }
      }
    };

	/**
	 * Ignores every broadcast while the service is not playing this playlist. State changes update
	 * buttons, time and title, and then redraw the rows and restart the cache sync; position,
	 * now-playing text and error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context1, Intent intent) {
			
			String action = intent.getAction();
			
			if( !isPlayingThisPlaylist() )
				return;

			if ("com.example.gururandhawa.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.example.gururandhawa.extra.STATE");
				// A missing STATE extra or a name that is not a PlaybackState constant makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						showTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar  = (SeekBar) findViewById(R.id.seekbar);
						}
				    if (seekBar != null) {
				      seekBar.setProgress(0);
				    }
				    setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTimeView();
						// A stopped track clears a title that shows track text, but leaves the
						// no_track text as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null ) adapter.notifyDataSetChanged();
        startCacheSync();
			}
			else if( "com.example.gururandhawa.broadcast.POSITION_CHANGED".equals(action) ) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.example.gururandhawa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormat.format(pos));
				}
			}
			else if( "com.example.gururandhawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String text = intent.getStringExtra("com.example.gururandhawa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title shows
				// track text, the new text is blanked, so a late update does not bring back a
				// stopped track's name.
				if ((text == null) || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if( "com.example.gururandhawa.broadcast.ERROR".equals(action) ) {
				String errorMessage = intent.getStringExtra("com.example.gururandhawa.extra.ERROR_MESSAGE");
				if( errorMessage != null )
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered for the SetRingtoneService result and error broadcasts between onStart and
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's answers: a loaded or expanded playlist replaces the local one and
	 * takes the stored modes and the service's playback position; a missing saved playlist
	 * triggers an expansion; an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if( "com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean playlistPlaying = true;
				// Because && binds tighter than ||, this is false only when the service exists and
				// has a playlist that does not match the current one; a service without any
				// playlist counts as playing it.
				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					playlistPlaying = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio369232_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					transferPlaybackState(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded playlist is saved again here; expansion was requested with
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if( playlistPlaying ) {
            audioService.setPlaylist(playlist);
            audioService.pendingSeek = 0;
					}

					refreshControls();

          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) blinkRunner.start();
              }
            }
          }
				}
			}
			else if( "com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Start fresh.
				
				expandPlaylist();
			}
			else if( "com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean playlistPlaying = true;
				if( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist) ) {
					playlistPlaying = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio369232_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					transferPlaybackState(playlist);
					
					refreshList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
          if( playlistPlaying ) {
						audioService.setPlaylist(playlist);
						audioService.pendingSeek = 0;
          }
				}

				stopRefreshAnimation();
			}
			else if( "com.example.gururandhawa.Audio369232.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String statusName = intent.getStringExtra("com.example.gururandhawa.PlaylistManager.extra.STATUS");
				if( statusName != null ) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw;
					// loading and saving errors change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and playback state over to a freshly loaded playlist.
	private void transferPlaybackState(Playlist newPlaylist) {
		// When the service plays a different playlist object that isSamePlaylist matches with the
		// new one, its current index is kept if it still points at the service's current item;
		// otherwise the item is searched for in the new playlist, first as an item, then by URI.
		// Example: old index 3, but the service's track sits at 5 in the new list, so 5 is set. An
		// invalid index leaves the new playlist's index unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				if (!oldPlaylist.sameAs(playlist)) {
					// A service playlist that matches neither the local one nor the new one leaves
					// the service untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							index = newPlaylist.indexOf(selectedItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(selectedItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service gets the new playlist even when it had none before, and pendingSeek is
			// reset to 0 with it, as at every other setPlaylist call here.
			audioService.setPlaylist(newPlaylist);
			audioService.pendingSeek = 0;
		}
	}
	
	/**
	 * Hands the current playlist to the manager and starts the SAVE action for the JSON file; a
	 * PLAYLIST_SAVED broadcast is registered for in onStart.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.example.gururandhawa.Audio369232.PlaylistManager.action.SAVE", null, this, Audio369232_PlaylistManager.class);
		save.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369232_playlist.json");
		Audio369232_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);		
	}
	
	/**
	 * Builds a playlist shell with the same storage key, id and modes as onCreate, hands it to the
	 * manager, and sends the resource array ids so the manager can expand and then save it. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.example.gururandhawa.Audio369232.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio369232_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio369232/playlist_836034_702461_369232";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();

		Audio369232_PlaylistManager.setCurrentPlaylist(expander.build());
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio369232_track_files);
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio369232_track_titles);
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio369232_track_descriptions);
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio369232_track_types);
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.FILENAME", "Audio369232_playlist.json");
		expand.putExtra("com.example.gururandhawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		
		startRefreshAnimation();
	}

	private void stopRefreshAnimation() {
		// Clearing refreshPending keeps a later onCreateOptionsMenu from restarting the animation.
		if( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, or
	 * gives the existing adapter the current playlist, then scrolls to the stored list position.
	 * With a playlist and a service, any pending auto-play request is then handled.
	 */
	private void refreshList() {
		if( recyclerView == null )
			return;
		
		if( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio369232));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if( prefs != null ){
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
				layoutManager.scrollToPosition(firstVisibleIndex);
		}
		
		if( playlist != null && audioService != null) {	
			// Auto-play starts only when the service is stopped, or is paused on another
			// playlist. The requested index is consumed either way.
			if( autoPlayIndex >= 0 ) {
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isPlaylist) ) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Without a requested index and with autoPlayFirst already consumed, nothing
				// plays. Example: a fresh launch with the service stopped plays track 0 once, and
				// autoPlayFirst is cleared so a later refresh does not play it again.
				if( !autoPlayFirst ) {
					return;
				}
				boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if( audioService.isStopped() || (audioService.isPaused() && !isPlaylist) ) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}
	
	private void startRefreshAnimation() {
		// Without the menu item the request is kept in refreshPending, and onCreateOptionsMenu
		// starts the animation once the item exists.
		if( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
}
