package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * Receives the tags AssetTrackInfoTask or RemoteTrackInfoTask read, on the UI thread.
 */
interface TrackInfoCallback {

	/** {@code info} is null when the tags could not be read. */
	void onTrackInfo( TrackInfo info);
}
