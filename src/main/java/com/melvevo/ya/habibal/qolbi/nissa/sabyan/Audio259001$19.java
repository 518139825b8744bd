package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio259001$19 implements Runnable {
    final Audio259001 this$0;

    Audio259001$19(Audio259001 audio259001) {
        this$0 = audio259001;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
