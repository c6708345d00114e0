package com.selreria.gururandhawa;

import android.widget.Toast;

/**
 * Closes Audio368965's progress dialog when there is no track to look up.
 */
final class NoPendingRunnable implements Runnable {
	final Audio368965 owner;

	NoPendingRunnable(Audio368965 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
