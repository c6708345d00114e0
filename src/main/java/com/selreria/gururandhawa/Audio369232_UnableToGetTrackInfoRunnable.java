/*
 * Closes the owner's progress dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.selreria.gururandhawa;

import android.widget.Toast;

final class Audio369232_UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio369232 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio369232_UnableToGetTrackInfoRunnable(Audio369232 audio)
    {
        owner = audio;
    }
}
