/*
 * Removes the owning activity's track-info progress dialog and shows a long toast saying the track
 * info could not be read.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio258984_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio258984 outer;
	
	Audio258984_ShowTrackInfoErrorRunnable(Audio258984 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio258984.DIALOG_ID_TRACKINFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
