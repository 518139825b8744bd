package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio265126$19
implements Runnable {

	final Audio265126 owner;
	Audio265126$19(Audio265126 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting the failure. Duration 1 is Toast.LENGTH_LONG.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
