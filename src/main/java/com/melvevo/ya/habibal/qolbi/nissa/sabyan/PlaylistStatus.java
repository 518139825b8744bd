package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * What a PlaylistManager is doing or last did; its name() is kept in the manager's preferences
 * under "STATUS" and sent in the STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING, SAVED,
	CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_EXPANDING, EXPANDED
}
