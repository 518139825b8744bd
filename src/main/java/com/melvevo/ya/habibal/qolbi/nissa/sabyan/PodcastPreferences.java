/*
 * Reports the STREAM player type for every context; the context is never read.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;

public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType( Context c) {
		return PlayerType.STREAM;
	}
}
