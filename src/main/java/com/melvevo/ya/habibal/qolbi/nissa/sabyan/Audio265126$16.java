package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

/**
 * Handles the metadata download started for one item, and shows the track info dialog when the
 * download succeeds.
 */
final class Audio265126$16
implements MetadataFetchTask.DownloadListener {

	final Audio265126 owner;
	final AudioItem item;
	Audio265126$16(Audio265126 track, AudioItem item2) {
		this.owner = track;
		this.item = item2;
	}

	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message, in lastBadHtml; any other error is dropped
		// without notifying the user.
		switch (errorCode) {
		case -3:
		case -1: {
			this.owner.lastBadHtml = errorMessage;
			break;
		}
		default:
			break;
		}
	}
}
