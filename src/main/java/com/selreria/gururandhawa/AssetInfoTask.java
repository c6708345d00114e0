/*
 * Reads an asset's tags with MediaMetadataRetriever in doInBackground, then hands the TrackInfo,
 * or null when the retriever cannot open the data, to the callback in onPostExecute.
 */
package com.selreria.gururandhawa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the asset's own slice, from its start offset for its length, is given to the
			// retriever.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
