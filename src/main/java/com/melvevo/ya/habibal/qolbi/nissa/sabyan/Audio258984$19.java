package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.widget.Toast;

final class Audio258984$19 implements Runnable {
	final Audio258984 outer;
	
	Audio258984$19(Audio258984 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed; the track fields and the spinner are left untouched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
