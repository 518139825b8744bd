/*
 * Runs when track info cannot be fetched: it removes the track-info progress dialog from the
 * activity, then shows the unable-to-get-track-info message as a long toast.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio259001_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio259001 outer;

    Audio259001_ShowTrackInfoErrorRunnable(Audio259001 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio259001.DIALOG_ID_TRACKINFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
