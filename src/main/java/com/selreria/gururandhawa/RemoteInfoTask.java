/*
 * Opens a MediaMetadataRetriever on a remote URI off the main thread and hands the tags, or null,
 * to the callback on the main thread.
 */
package com.selreria.gururandhawa;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's tags.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URI is read; a RuntimeException while opening it ends the task with
			// null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			return null;
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
