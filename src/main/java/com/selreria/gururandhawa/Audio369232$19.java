package com.selreria.gururandhawa;

import android.widget.Toast;

final class Audio369232$19 implements Runnable
{
    final Audio369232 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio369232$19(Audio369232 audio)
    {
        owner = audio;
    }
}
