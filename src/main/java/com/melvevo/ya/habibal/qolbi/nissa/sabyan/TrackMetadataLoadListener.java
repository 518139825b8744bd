package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

// Passes a track's loaded stream metadata to the activity and keeps the stream
// uri of some failed lookups.
final class TrackMetadataLoadListener implements MetadataFetchTask.DownloadListener {
	
	final AudioItem item;
	final Audio258997 owner;
	
	TrackMetadataLoadListener(Audio258997 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String streamUri, int metadataStatusCode) {
		switch (metadataStatusCode) {
		
		// Only codes -3 and -1 keep the stream uri in owner.lastBadUri. Every other error code is
		// ignored.
		case -3:
		case -1:
			owner.lastBadUri = streamUri;
			break;
		}
	}
}
