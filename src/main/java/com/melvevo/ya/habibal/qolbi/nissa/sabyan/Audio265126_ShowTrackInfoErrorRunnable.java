/*
 * Reports a failed track-info fetch to the user by removing dialog 3 from the owning activity and
 * showing the unable-to-get-track-info message as a long toast.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio265126_ShowTrackInfoErrorRunnable
implements Runnable {

	final Audio265126 owner;
	Audio265126_ShowTrackInfoErrorRunnable(Audio265126 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes the progress dialog before reporting the failure.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
