/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the outer
 * object as context.
 */
package com.selreria.gururandhawa;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio369034 outer;

    UnableToGetTrackInfoRunnable(Audio369034 audio369034)
    {
        outer = audio369034;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
