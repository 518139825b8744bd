/*
 * Runs after a failed track-info fetch: it removes the getting-track-info dialog from the activity
 * and shows the unable-to-get-track-info message as a long toast.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio263948_ShowTrackInfoErrorRunnable
    implements Runnable {

    final Audio263948 outer;

    @Override
    public final void run() {
        outer.removeDialog(Audio263948.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio263948_ShowTrackInfoErrorRunnable(Audio263948 outer) {
        this.outer = outer;
    }
}
