package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's artist, album and year, then closes its descriptor. The callback gets them on
 * the UI thread, or null when they could not be read.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetTrackInfoTask( TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return new TrackInfo( retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
				fd.close();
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
