package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; each is null when the file has none.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo( MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
