package com.selreria.gururandhawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered map, else in the map read from the file, else in a new one) and saves that file. It
 * answers SAVED, CANCELLED (a blank extra) or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
		String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
		String result = "CANCELLED";
		if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0)) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					map = AudioCacheLoader.load(this, filename);
				}
				if (map == null) {
					map = new AudioCacheMap(null);
				}
				map.setPath(key, path);
				map.setSaved(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				result = AudioCacheSaver.save(this, filename, map) ? "SAVED" : "ERROR";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply.putExtras(intent));
	}
}
