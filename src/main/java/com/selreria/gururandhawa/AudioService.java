package com.selreria.gururandhawa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
	/** The playlist being played, shared with the playlist managers' worker threads. */
	private static Playlist playingPlaylist;

	/**
	 * Called by a playlist manager on its worker thread with a playlist it has just loaded or,
	 * before expansion, the playlist it expands: when it is the one playing, it takes over the
	 * playing track as its current one.
	 */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		if (playlist != null && playingPlaylist != null && playlist.id != null && playlist.id.equals(playingPlaylist.id)) {
			playlist.setCurrentIndex(playlist.indexOf(playingPlaylist.getCurrentItem()));
		}
	}

	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
