package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * A live stream's SHOUTcast status, as MetadataFetchTask reads it from the server.
 */
final class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata( 0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Nonzero when the stream is on the air. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;

	/** The arguments are in the order of the SHOUTcast v1 status line. */
	StreamMetadata( int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate,
			String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** Nothing known; there is one instance, so callers compare with ==. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/** The song playing now; "" when unknown, never null. */
	String getSongTitle() {
		return songTitle;
	}
}
