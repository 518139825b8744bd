package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * The cache settings. There is no settings screen, so they are fixed defaults.
 */
public final class CachePreferences {

	private CachePreferences() {
	}

	/** Downloads and deletes in the cache are allowed. */
	public static boolean canDownload() {
		return true;
	}

	/** A completed item stays completed only while its file exists. */
	public static boolean isPurgingEnabled() {
		return true;
	}

	/** Queued items are not downloaded again by the cache sync. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
