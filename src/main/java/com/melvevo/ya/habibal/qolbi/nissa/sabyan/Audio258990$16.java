package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258990$16 implements MetadataFetchTask.DownloadListener {
	final Audio258990 outer;
	final AudioItem item;
	
	Audio258990$16(Audio258990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int onError) {
		// Only statuses -3 and -1 store the html in lastBadHtml. Every other status leaves the
		// previous value in place.
		switch (onError) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
