package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format( int ms) {
		if (ms <= 0) {
			return "0:00";
		}
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		return (hours > 0) ? String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
			: String.format( Locale.US, "%d:%02d", minutes, seconds);
	}
}
