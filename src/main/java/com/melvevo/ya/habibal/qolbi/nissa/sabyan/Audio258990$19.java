package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio258990$19 implements Runnable {
	final Audio258990 outer;
	
	Audio258990$19(Audio258990 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed; the track fields and the refresh animation are left untouched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
