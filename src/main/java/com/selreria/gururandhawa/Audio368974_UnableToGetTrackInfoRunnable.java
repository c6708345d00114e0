/*
 * Ends a failed track-info lookup on the owner screen by removing progress dialog 3 and showing a
 * long toast saying the info could not be got.
 */
package com.selreria.gururandhawa;

import android.widget.Toast;

final class Audio368974_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio368974 owner;

    Audio368974_UnableToGetTrackInfoRunnable(Audio368974 audio368974) {
        owner = audio368974;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
