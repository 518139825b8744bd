package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

// Closes the loading dialog and tells the user that the track info could not be loaded.
final class ShowTrackInfoErrorRunnable implements Runnable {
	final Audio258997 owner;
	
	ShowTrackInfoErrorRunnable(Audio258997 audio) {
		super();
		owner = audio;
	}

	/**
	 * Must run on the UI thread, because it removes a dialog and shows a Toast.
	 */
	@Override
	public final void run() {
		owner.removeDialog(Audio258997.DIALOG_ID_PROGRESS);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();						
	}
}
