package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * Handles the metadata download started for one item, and shows the track info dialog when the
 * download succeeds.
 */
final class Audio265126_TrackMetadataLoadListener
implements MetadataFetchTask.DownloadListener {

	final Audio265126 owner;
	final AudioItem item;
	Audio265126_TrackMetadataLoadListener(Audio265126 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only codes -3 and -1 keep the stream uri, in lastBadUri; any other error is dropped
		// without notifying the user.
		switch (errorCode) {
		case -3:
		case -1: {
			this.owner.lastBadUri = streamUri;
			break;
		}
		default:
			break;
		}
	}
}
