package com.selreria.gururandhawa;

import android.os.Environment;

/**
 * Cache settings that need no Context.
 */
public class CacheSettings {

	/**
	 * True while the shared storage that holds the downloaded files is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloaded files are kept while there is storage for them.
	 */
	public static boolean isCachingEnabled() {
		return isStorageAvailable();
	}

	/**
	 * Queued downloads are started again whenever files can be kept.
	 */
	public static boolean isAutoDownloadEnabled() {
		return isCachingEnabled();
	}
}
