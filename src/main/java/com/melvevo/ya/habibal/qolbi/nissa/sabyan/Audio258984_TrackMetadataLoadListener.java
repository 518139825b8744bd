package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258984_TrackMetadataLoadListener implements MetadataFetchTask.DownloadListener {
	final Audio258984 outer;
	final AudioItem item;
	
	Audio258984_TrackMetadataLoadListener(Audio258984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String streamUri, int status) {
		// Only statuses -3 and -1 store the stream uri in lastBadUri. Every other status leaves the
		// previous value in place.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadUri = streamUri;
			break;
		default:
			break;
		}
	}
}
