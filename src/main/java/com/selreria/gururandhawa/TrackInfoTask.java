package com.selreria.gururandhawa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup that runs off the main thread and can be cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/** The tags that the retriever was given a source for; null when there are none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		try {
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info.artist == null && info.album == null && info.year == null ? null : info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing held
			}
		}
	}
}
