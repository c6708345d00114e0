package com.selreria.gururandhawa;

/**
 * Gets a track's tags on the main thread, or null when they could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
