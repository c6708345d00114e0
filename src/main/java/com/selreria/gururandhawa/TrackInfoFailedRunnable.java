/*
 * Removes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.selreria.gururandhawa;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio369266 owner;

	TrackInfoFailedRunnable(final Audio369266 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
