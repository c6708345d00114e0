/*
 * Declares what a bound screen can ask of the audio cache service: set an entry's progress, status
 * or saved flag, queue, cancel or delete a download, switch or merge cache files, and learn
 * whether and where a track is cached.
 */
package com.selreria.gururandhawa;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens that bind it. Keys are track uris.
 */
public interface AudioCacheApi {

	/**
	 * AudioCacheMap calls this after each change to an entry, passing its key and current status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheStatus status);

	void setSaved(String fromUri, boolean saved);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void mergeAndDelete(String filename);

	void setCurrentCache(String filename);

	boolean download(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCached(String fromUri);

	CacheItem getCacheItem(String fromUri);

	boolean isDownloaded(String fromUri);

	boolean isInCache(String fromUri);

	String getPath(String fromUri);
}
