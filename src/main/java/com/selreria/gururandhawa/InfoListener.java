/*
 * Clears the pending lookup, fills the owner's track fields from the item and the looked-up tags,
 * then swaps dialog 3 for dialog 2.
 */
package com.selreria.gururandhawa;

/**
 * Shows a track's tags in Audio368965's info dialog, in place of the progress dialog.
 */
final class InfoListener implements TrackInfoCallback {
	final Audio368965 owner;
	final AudioItem item;

	InfoListener(Audio368965 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null result empties artist, album and year rather than keeping the previous track's
		// values.
		owner.trackArtist = info != null ? info.artist : "";
		owner.trackAlbum = info != null ? info.album : "";
		owner.trackYear = info != null ? info.year : "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.removeDialog(3);
		owner.showDialog(2);
	}
}
