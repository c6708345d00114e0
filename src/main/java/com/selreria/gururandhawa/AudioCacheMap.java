package com.selreria.gururandhawa;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by track uri. Every method locks the map, so the
 * service, the screens' worker threads and the loader, saver and updater can share it. It is
 * written to its cache file by Java serialisation; the listeners are not.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * Told of every change, which is what marks the map as unsaved.
	 */
	public transient AudioCacheApi.StatusListener statusListener;
	/**
	 * Told the result of deleting the file of a path that setPath replaced.
	 */
	public transient DeleteListener deleteListener;
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, item.status);
		}
	}

	/**
	 * Takes in the entries of other, which hold the newer state.
	 */
	public void copyFrom(AudioCacheMap other) {
		HashMap<String, CacheItem> newer;
		synchronized (other) {
			newer = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(newer);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = item(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		item.status = status;
		changed(key, item);
	}

	public synchronized void setSaved(String key, boolean saved) {
		CacheItem item = item(key);
		item.cached = saved;
		changed(key, item);
	}

	/**
	 * True when the entry has a recorded file.
	 */
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return (item != null) && (item.fileName.length() > 0);
	}

	/**
	 * The path of the entry's file. A key with no recorded file is taken as a file name in the
	 * directory, which is what a CacheItem's fileName is.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return new File(getDirectory(), isInCache(key) ? item.fileName : key).getPath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selreria.gururandhawa/cache/audio").getPath();
	}

	/**
	 * A new path in the directory on every call.
	 */
	public String generatePath(String key) {
		return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
	}

	/**
	 * Records the file of the entry. The file of a path it replaces is deleted.
	 */
	public synchronized void setPath(String key, String path) {
		String old = isInCache(key) ? getPath(key) : path;
		CacheItem item = item(key);
		item.fileName = new File(path).getName();
		if (!old.equals(path) && new File(old).exists()) {
			delete(key, old);
		}
		changed(key, item);
	}

	private void delete(final String key, final String path) {
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public final void onResult(boolean result) {
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(key, path, result);
				}
			}
		}).execute(path);
	}

	/**
	 * True when the map has an entry for the key.
	 */
	public synchronized boolean isDownloaded(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * The entry, or an empty one when there is none.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
}
