/*
 * Runs on the activity after a failed track-info lookup: it removes dialog 3 and shows a long
 * toast saying track info could not be fetched.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    Audio263962 audio;

    TrackInfoErrorTask(Audio263962 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
