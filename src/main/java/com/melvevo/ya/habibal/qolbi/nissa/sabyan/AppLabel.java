package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.Context;

/**
 * The application's label, used in the share text when a track has no title of its own.
 */
public final class AppLabel {

	private AppLabel() {
	}

	public static int getLabelResId( Context c) {
		return c.getApplicationInfo().labelRes;
	}

	public static String getDisplayName( Context c, int labelResId) {
		return (labelResId != 0) ? c.getString( labelResId)
			: String.valueOf( c.getApplicationInfo().loadLabel( c.getPackageManager()));
	}
}
