package com.selreria.gururandhawa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the current audio cache map, starts downloads, loaders and savers
 * as separate services, and relays their results as local broadcasts. The service stays in the
 * foreground while activeDownloads is above zero.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	private String currentFilename = "";
	private String savingFilename;
	private String loadingFilename;
	private String queuedFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that hold the service in the foreground. Every path that decrements it
	 * clamps at 0, saves if changed and calls stopForeground, so the count never goes negative.
	 */
	private int activeDownloads;
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheApi.StatusListener listener;
	private Set<String> pendingDownloads;
	/**
	 * Static so a registered map outlives this service instance and can be looked up by filename
	 * from other components. Keys are never null or empty.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Turns asynchronous delete results from the map into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String filename, String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Every status change stamps lastChangeTime, which is what makes hasChanged() true and the
	 * next saveIfChanged() start a saver.
	 */
	private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String _filename, CacheItem.CacheStatus _status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.example.audioplayer.extra.STATUS", _status.name());
			i.putExtra("com.example.audioplayer.extra.FILE", _filename);
			localBroadcastManager.sendBroadcast(i);
			if (listener != null) {
				listener.onStatusChanged(_filename, _status);
			}
		}
	};
	
	/**
	 * Null or empty filenames are ignored. A null map removes the entry instead of storing null,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void registerCacheMap(String _filename, AudioCacheMap _cacheMap) {
		if ((_filename != null) && (_filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			
			if (cacheMaps != null) {
				if (_cacheMap != null) {
					cacheMaps.put(_filename, _cacheMap);
				} else {
					cacheMaps.remove(_filename);
				}
			}
		}
	}
	
	public static AudioCacheMap getCacheMap(String _filename) {
		AudioCacheMap map = null;
		if ((_filename != null) && (_filename.length() > 0) && (cacheMaps != null)) {
			map = cacheMaps.get(_filename);
		}
		return map;
	}
	
	/**
	 * Saves only the current cache file and only if a status change came after the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	
	/**
	 * Records in private preferences that this cache file is missing or already merged.
	 * mergeAndDelete reads the same "notfound_" key to skip starting a loader. apply() writes
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if ((filename != null) && (filename.length() > 0)) {
			// Don't restart the Saver if the same one is already running
			if ((cacheMap != null) && !filename.equals(savingFilename)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				// Registered before the saver starts so the saver can find the map by filename
				// through getCacheMap.
				registerCacheMap(filename, cacheMap);
				saverIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
				// Stays set until the saver reports SAVED, CANCELLED or ERROR. Until then a second
				// request for the same file is dropped.
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}
	
	/**
	 * If no map is registered for the file, an empty one (with copyFlag the previous map) is made
	 * current and filled later by the loader. If one exists, it is adopted, and with copyFlag the
	 * entries of the previous map are copied into it first.
	 */
	private void switchCache(String filename, boolean copyFlag) {
		AudioCacheMap map = getCacheMap(filename);
		// No cache found
		if (map == null) {
			// Switch to a new cache, or keep the entries in memory with copyFlag
			cacheMap = (copyFlag && (cacheMap != null)) ? cacheMap : new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheListener;
			registerCacheMap(filename, cacheMap);
			// Start the loader to load data from disk
			startLoader(filename);
		} else {
			// Cache found so switch to it and make sure the listeners are set properly
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			// If the caller wants to copy over from the old one we do so here
			if (copyFlag && (cacheMap != null) && (map != cacheMap)) {
				map.copyFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}
	
	/**
	 * lastSaveTime is set only when the saver confirms SAVED for savingFilename, to the time that
	 * save started.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * The builder is reused so progress updates only change text and progress. "audio_cache" must
	 * match the channel created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
						.setContentTitle(getString(R.string.status_downloading))
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setTicker("")
						.setOnlyAlertOnce(true)
						.setOngoing(true)
						.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	
	/**
	 * The set is created lazily and reset to null when it empties. isPending treats null as empty.
	 */
	private void addPending(String filename) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(filename);
	}
	
	/**
	 * An empty FILE extra means the error is not tied to one item.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Dedupes on loadingFilename, so a load already running for the same file is not started
	 * twice. loadingFilename is cleared by the loader receiver on its result.
	 */
	final void startLoader(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			// If the loading is the same as the queued one then reset the queued one since it's being loaded now
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}
	
	@Override
	public final void setProgress(String _key, int _progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(_key, _progress);
		}
	}

	@Override
	public final void setStatus(String _key, CacheItem.CacheStatus _status) {
		if (cacheMap != null) {
			cacheMap.setStatus(_key, _status);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}
	
	@Override
	public final void setSaved(String _fromUri, boolean _saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(_fromUri, _saved);
		}
	}

	/**
	 * Returns true if the uri is already pending, already present on disk, or a download was
	 * started. It returns false when there is no map, the uri is blank or storage is unavailable.
	 */
	@Override
	public final boolean enqueueDownload(String _fromUri, boolean _overwriteFlag, boolean _autoplayFlag, PendingIntent _autoplayIntent) {
		boolean result = false;
		
		// An item that is already pending is not downloaded twice and does not count again.
		if (isPending(_fromUri)) {
			result = true;
		} else {
			Notification notification = getNotificationBuilder().setContentText("").build();
			// Foreground starts before the checks. The block at the end gives it back if nothing
			// ended up pending.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);

			// Make sure we have a cache file in our memory
			if ((cacheMap != null) && (_fromUri != null) && (_fromUri.length() > 0)) {
				String path;
				boolean alreadyDownloaded = false;
				// If we have the path in our cache map the check if the file
				// exists then use it. Otherwise overwrite the file.
				if (!_overwriteFlag && cacheMap.isInCache(_fromUri)) {
					// Without overwrite, an existing file short-circuits the download with
					// ALREADY_IN_CACHE.
					path = cacheMap.getPath(_fromUri);
					if (new File(path).exists()) {
						cacheMap.setStatus(_fromUri, CacheItem.CacheStatus.READY);
						// Why didn't we get this even before we started downloading it?
						alreadyDownloaded = true;
						// So broadcast an ALREADY_IN_CACHE event instead of the usual DOWNLOADED, and
						// play it if asked
						if (_autoplayFlag && (_autoplayIntent != null)) {
							try {
								_autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
						Intent i = new Intent();
						i.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.example.audioplayer.extra.FROM_URI", _fromUri);
						i.putExtra("com.example.audioplayer.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(i);
						result = true;
					}
				}
				
				// Start downloading if we haven't been able to exit early
				if (!alreadyDownloaded  && CacheSettings.isStorageAvailable()) {
					cacheMap.setStatus(_fromUri, CacheItem.CacheStatus.QUEUED);
					new File(cacheMap.getDirectory()).mkdirs();
					// A new path is generated on every download, so overwriting is handled here.
					// The downloader always gets OVERWRITE=false.
					path = cacheMap.generatePath(_fromUri);
					cacheMap.setPath(_fromUri, path);
					Intent downloader_intent = new Intent(this, FileDownloader.class);
					downloader_intent.putExtra("com.example.audioplayer.extra.FROM_URI", _fromUri);
					downloader_intent.putExtra("com.example.audioplayer.extra.TO_PATH", cacheMap.getPath(_fromUri));
					downloader_intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
					downloader_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", _autoplayFlag);
					// Tags the download with the cache file that was current when it started.
					// FileDownloaderReceiver compares this tag with currentFilename to tell
					// results for this map from results for another cache.
					downloader_intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
					downloader_intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
					if (_autoplayIntent != null) {
						downloader_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", _autoplayIntent);
					}
					// Handle the overwriteFlag extra here on our own
					downloader_intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
					// HTML responses are rejected, so an error page is not saved as audio.
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					downloader_intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					startService(downloader_intent);
					// Add this item to the pending downloads map
					addPending(_fromUri);
					result = true;
				}
			}

			// Nothing was queued so don't keep the service in the foreground for it
			if (!isPending(_fromUri)) {
				// Reached, for example, when the file was already in cache or storage was
				// unavailable. The earlier increment is undone.
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}

		return result;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
		i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * _filename must be non-null. Merges another cache file into the current map by starting a
	 * loader with MERGE_AND_DELETE. The merge finishes in AudioCacheLoaderReceiver.
	 */
	@Override
	public final void mergeAndDelete(String _filename) {
		// Get the preference for the filename to know whether the file is
		// there in the cache or not so no need to start a background
		// AudioCacheLoader.
		boolean notFound = false;
		// A file already marked not found is not loaded again, which saves a loader start per
		// call.
		if (_filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + _filename, false);
			}
		}

		// Make sure 1) filename is not blank, 2) it's not a cache file that's not found and 3) it's not coming from the current filename
		if ((_filename.length() > 0) && !notFound && !_filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.example.audioplayer.extra.FILENAME", _filename);
			loaderIntent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	final void broadcastErrorFor(String fromUri, String errorMessage) {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.example.audioplayer.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(i);
	}
	
	/**
	 * _filename must be non-null, and an empty one is ignored. When switching away from a named
	 * cache, the old map is registered and saved first, and the new cache starts without its
	 * entries. When there is no current file yet, entries already in memory are carried into the
	 * new cache.
	 */
	@Override
	public final void setCurrentCache(String _filename) {
		// If the filename is not blank
		if (_filename.length() > 0) {
			if (cacheMap != null) {
				if (_filename.equals(currentFilename)) {
					// This filename is already current so nothing to do
					return;
				} else if ((currentFilename != null) && (currentFilename.length() > 0)) {
					// Before switching caches update the current cache file
					registerCacheMap(currentFilename, cacheMap);
					saveCache(currentFilename);
				} else {
					// No current cache file yet so keep the entries already in memory
					switchCache(_filename, true);
					return;
				}
			}
			// Don't copy the old entries from the cacheMap into the new cache
			switchCache(_filename, false);
		}
	}
	
	/**
	 * Null uri or no pending set both give false.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	@Override
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
	 * broadcast, and that broadcast releases the foreground count.
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			CacheItem.CacheStatus st = cacheMap.getStatus(fromUri);
			if ((st == CacheItem.CacheStatus.QUEUED) || (st == CacheItem.CacheStatus.DOWNLOADING)) {
				Intent cancel_intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancel_intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
				cancel_intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
				cancel_intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancel_intent);
			}
		}
	}

	/**
	 * Returns true when a delete was started or there was nothing to delete. The outcome of an
	 * actual file delete arrives later as DELETED or ERROR. The entry stays in the map as READY
	 * and not saved.
	 */
	@Override
	public final boolean deleteCached(final String _fromUri) {
		boolean result = false;
		
		// Check _fromUri just to make sure it's not NULL
		if ((cacheMap != null) && (_fromUri != null) && (_fromUri.length() > 0)) {
			// If the cache storage can be used and the item is cached
			if (CacheSettings.isStorageAvailable() && cacheMap.isInCache(_fromUri)) {
				final String path = cacheMap.getPath(_fromUri);
				// If a path was found
				if ((path != null) && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()){
						FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onResult(boolean _result) {
								if (_result) {
									cacheMap.setSaved(_fromUri, false);
									cacheMap.setStatus(_fromUri, CacheItem.CacheStatus.READY);
									broadcastDeleted(_fromUri, path);
								} else {
									broadcastErrorFor(_fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// Runs asynchronously. The callback updates the map only on success.
						task.execute(path);
						result = true;
					} else {
						// The file is already gone, so only the map entry is reset.
						cacheMap.setSaved(_fromUri, false);
						cacheMap.setStatus(_fromUri, CacheItem.CacheStatus.READY);
						result = true;
					}
				} else {
					// Nothing to delete so treat this as a success
					result = true;
				}
			}
		}
		
		return result;
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is present.
	 */
	@Override
	public final CacheItem getCacheItem(String _fromUri){
		if (cacheMap != null) {
			return cacheMap.getItem(_fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isDownloaded(String _fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isDownloaded(_fromUri);
		}
		return result;
	}

	@Override
	public final boolean isInCache(String _fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			result = cacheMap.isInCache(_fromUri);
		}
		return result;
	}

	@Override
	public final String getPath(String _fromUri) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getPath(_fromUri);
		}
		return result;
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent _intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Receivers are registered only if not already set. Registering each one resets the matching
	 * saving or loading filename, so no stale guard blocks a first save or load.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance and secret on the lock screen. Required on API 26 and later before
			// startForeground can use the "audio_cache" channel.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Never keeps the shared EMPTY map as the working map, because listeners are attached to
		// it next.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)  {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
		
	}

	/**
	 * Receivers are removed before the final save, so this service never sees that saver's result.
	 * savingFilename is cleared to let the save start.
	 */
	@Override
	public void onDestroy() {
		// Stop listening to broadcast events
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// Listeners are detached because the maps may still be held in the static registry after
		// this service is gone.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.statusListener = null;
				map.deleteListener = null;
			}
		}
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with an action. START_NOT_STICKY means the system does not restart
	 * the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache file.
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED, the save happens only if a change came after the last
			// confirmed save.
			boolean onlyIfChange = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChange || hasChanged()) {
				saveCache(filename);
			}
		} else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.example.gururandhawa.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.example.gururandhawa.extra.FROM_URI");
			boolean overwriteFlag = intent.getBooleanExtra("com.example.gururandhawa.extra.OVERWRITE", false);
			boolean autoplayFlag = intent.getBooleanExtra("com.example.gururandhawa.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.gururandhawa.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri, overwriteFlag, autoplayFlag, autoplayIntent);
		} else if (action.equals("com.example.gururandhawa.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.example.gururandhawa.extra.FROM_URI");
			deleteCached(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that belonged to a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				// Make sure the key is not blank
				if ((key != null) && (key.length() > 0)) {
					String toPath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
					boolean autoplayFlag = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
					// Autoplay fires only after the updater has recorded the download in that
					// other cache file.
					if (autoplayFlag) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// If this is a pending download or not
					if (isPending(key)) {
						// Only downloads counted as pending here release a foreground count.
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast the DOWNLOADED event
						broadcastDownloaded(key, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Broadcast the DOWNLOADED event
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						// This is a pending download so remove it
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						// This is a pending download so remove it
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}

	/**
	 * Relays FileDownloader events into the current map. An event is applied when it is tagged
	 * with the current cache file, or when the current map already reports the uri as downloaded.
	 * A CANCELLED or ERROR for another pending download still releases its count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCache = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			// A null tag never counts as primary.
			boolean primaryCache = (audioCache != null) && audioCache.equals(currentFilename);

			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (primaryCache || cacheMap.isDownloaded(fromUri))) {
					String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Marks the uri pending, so a later enqueueDownload for it returns early
					// instead of starting again.
					addPending(fromUri);
					Intent i = new Intent();
					i.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
					i.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(i);
				}
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (primaryCache || cacheMap.isDownloaded(fromUri)) {
						String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						cacheMap.setSaved(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplayFlag = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
						if (autoplayFlag) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Read before the entry is removed below, because isPending would be false
						// afterwards.
						boolean updateServiceActiveDownloadsCount = primaryCache || isPending(fromUri);
						// Remove the item's pending download entry immediately
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (updateServiceActiveDownloadsCount) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file is forwarded to AudioCacheUpdater to be
					// recorded in that file. All downloader extras are carried along, including
					// autoplay unless it fired above, and then the cache name, key and path are
					// set explicitly.
					if (!primaryCache) {
						String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						if ((audioCache != null) && (audioCache.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
							Intent i = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.example.audioplayer.extra.AUTOPLAY", !cacheMap.isDownloaded(fromUri) && intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
							i.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", audioCache);
							i.putExtra("com.example.audioplayer.extra.KEY", fromUri);
							i.putExtra("com.example.audioplayer.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (primaryCache || cacheMap.isDownloaded(fromUri))) {
					long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					if (toPath == null) {
						toPath = "";
					} else {
						// Only the last path segment is shown. For example, "/dir/song.mp3"
						// becomes "song.mp3". A backslash is used if there is no slash.
						int index = toPath.lastIndexOf('/');
						if (index < 0) {
							index = toPath.lastIndexOf('\\');
						}
						if (index >= 0) {
							toPath = toPath.substring(index + 1);
						}
					}
					// Byte counts are narrowed to int for setProgress, so they fit only up to
					// 2,147,483,647. The same id as startForeground updates that notification in
					// place.
					Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (primaryCache || cacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					if (primaryCache || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
					}
					if (primaryCache || isPending(fromUri)) {
						// Remove the item's pending download entry immediately
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (primaryCache || cacheMap.isDownloaded(fromUri) || isPending(fromUri))) {
					if (primaryCache || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					}
					String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						broadcastErrorFor(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					if (primaryCache || isPending(fromUri)) {
						// Remove the item's pending download entry immediately
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
		
	}

	/**
	 * Handles AudioCacheLoader results, both plain loads and merges started by mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				// If filename is NULL or blank we have nothing to do here and should ignore the event
				if ((filename != null) && (filename.length() > 0)) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
					// Merge: the other file's map takes in the current entries, becomes current
					// under currentFilename, and the other file is deleted, marked not found and
					// unregistered.
					if (mergeAndDelete) {
						boolean deleteFlag = false;
						// Check to make sure we are not merging the current
						// file into itself.
						if ((filename.length() > 0) && !filename.equals(currentFilename)) {
							// The merge goes ahead only if the loader registered a map for that
							// file. Otherwise nothing changes and no LOADED is broadcast.
							AudioCacheMap otherCacheMap = getCacheMap(filename);
							// If this other cache map was found in memory
							if (otherCacheMap != null) {
								// Save the merged cache map in our in-memory map
								if (otherCacheMap != null) {
									otherCacheMap.deleteListener = mapListener;
									otherCacheMap.statusListener = cacheListener;
									// Don't copy if it's the same map as our current one
									if ((otherCacheMap != cacheMap) && (cacheMap != null)) {
										otherCacheMap.copyFrom(cacheMap);
									}
									cacheMap = otherCacheMap;
									// Registered under the current name, because this map now
									// holds the merged contents of both.
									registerCacheMap(currentFilename, cacheMap);
								}
								// Delete the file that was loaded
								File file = getFileStreamPath(filename);
								// The file is looked up in the app's private files directory and
								// deleted asynchronously. The result is ignored.
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public final void onResult(boolean _result) {}
									});
									deleter.execute(path);
								}
								// Mark this file (not found) in our preferences
								markNotFound(AudioCacheService.this, filename);
								// Remove the map belonging to filename
								if ((filename.length() > 0) && (cacheMaps != null)) {
									// The file is marked not found just above, so a later
									// mergeAndDelete for it will not start a loader.
									cacheMaps.remove(filename);
								}

								deleteFlag = true;
							}
						}
						if (deleteFlag) {
							// Marks the merge as unsaved, so the next saveIfChanged writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A result for a file that is no longer current only clears its loading
						// name. The user may have switched caches while it was loading.
						if (filename.equals(currentFilename)) {
							// Set the current cache here
							switchCache(filename, true);

							// If this filename was queued then reset the queued filename now
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}
							// Stamping a change makes the loaded map count as unsaved, and
							// loadingFilename is cleared so the file can be loaded again.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						} else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				// Only the load this service is waiting for is reported. Results for other files
				// are ignored.
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// If this is a merge and delete operation
				if (mergeAndDelete) {
					// A missing merge source is remembered, so later merges for it skip the
					// loader.
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// If this is a merge and delete operation then just ignore the error
				if (!mergeAndDelete) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
		
	}

	/**
	 * Handles AudioCacheSaver results. Only the save named in savingFilename is acted on. Any
	 * result clears savingFilename and starts a queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					// This is the only place lastSaveTime moves, to the time the save started, so
					// changes made while it ran still count. hasChanged() compares it with
					// lastChangeTime.
					lastSaveTime = saveStartTime;
					// Rebroadcast this event as our own
					Intent saved_intent = new Intent();
					saved_intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					saved_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(saved_intent);
					savingFilename = "";
					// If another cache file was queued then load it now
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						// The load waits until the save finishes, so the new file is not read
						// while the map is being written.
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// If another cache file was queued then load it now
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// If another cache file was queued then load it now
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
		
	}

}
