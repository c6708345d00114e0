package com.selreria.gururandhawa;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap. fileName is the name of the downloaded file inside the map's
 * directory, "" while there is none.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean cached;
	public String fileName = "";
	public int progress;

	/**
	 * A new entry with no status, no file and not saved.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
