package com.selreria.gururandhawa;

import android.widget.Toast;

final class Audio368974$19 implements Runnable {
    final Audio368974 this$0;

    Audio368974$19(Audio368974 audio368974) {
        this.this$0 = audio368974;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
