/*
 * Removes the owning activity's track-info progress dialog and shows a long toast saying the track
 * info could not be read.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio258990_ShowTrackInfoErrorRunnable implements Runnable {
	final Audio258990 outer;
	
	Audio258990_ShowTrackInfoErrorRunnable(Audio258990 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio258990.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
