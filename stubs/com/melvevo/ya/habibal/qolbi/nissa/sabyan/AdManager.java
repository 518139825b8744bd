/*
 * Stand-in for the ad service: no ad network is built in, so it shows no ad and leaves the
 * container empty and hidden.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	public static void showBanner( Activity a, LinearLayout container) {
		if (container != null) {
			container.setVisibility( View.GONE);
		}
	}

	public static void refresh() {
	}
}
