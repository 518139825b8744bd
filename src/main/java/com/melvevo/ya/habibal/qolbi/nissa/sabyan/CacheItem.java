package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * One entry of the audio cache map: the state of a remote file and where its copy is kept.
 */
public final class CacheItem {

	/**
	 * NONE to ERROR are set by AudioCacheService, PLAYING to PAUSED by the activities' cache sync.
	 */
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/** True once the file has been downloaded completely. */
	public boolean completed;
	public CacheState state = CacheState.NONE;
	String path = "";
	int progress;

	/** A new item in state NONE with no path, for when there is no cache. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
