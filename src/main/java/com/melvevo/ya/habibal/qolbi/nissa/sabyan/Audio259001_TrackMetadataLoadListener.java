/*
 * Connects a metadata download for one item back to the activity. A successful download passes the
 * item and its metadata to showTrackInfo. A failed one may record the stream uri.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001_TrackMetadataLoadListener implements MetadataFetchTask.DownloadListener {
    final Audio259001 outer;
    final AudioItem item;

    Audio259001_TrackMetadataLoadListener(Audio259001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata metadata) {
        // There is no null check here, so the metadata is passed on exactly as received.
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String streamUri, int status) {
        // Only codes -1 and -3 keep the stream uri in lastBadUri. Every other code is dropped.
        switch (status) {
            default:
                break;

            case -1:
            case -3:
                outer.lastBadUri = streamUri;
                break;
        }
    }
}
