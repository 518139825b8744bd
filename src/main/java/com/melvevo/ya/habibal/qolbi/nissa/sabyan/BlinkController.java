package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every half second while started, to blink the current time.
 */
public final class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler( Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed( this, INTERVAL_MILLIS);
		}
	};

	public BlinkController( Runnable tick) {
		this.tick = tick;
	}

	public void start() {
		handler.removeCallbacks( repeater);
		handler.postDelayed( repeater, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks( repeater);
	}
}
