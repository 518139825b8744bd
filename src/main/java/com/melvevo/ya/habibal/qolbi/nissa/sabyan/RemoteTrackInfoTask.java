package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's artist, album and year. The callback gets them on the UI thread, or null
 * when they could not be read.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<Object, TrackInfo> {

	private final TrackInfoCallback callback;

	RemoteTrackInfoTask( TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( Object... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource( (String) uris[0], new HashMap<String, String>());
			return new TrackInfo( retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute( TrackInfo info) {
		callback.onTrackInfo( info);
	}
}
