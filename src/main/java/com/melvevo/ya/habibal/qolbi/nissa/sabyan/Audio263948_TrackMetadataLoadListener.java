package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio263948_TrackMetadataLoadListener implements MetadataFetchTask.DownloadListener {
    final AudioItem item;
    final Audio263948 outer;

    @Override
    public final void onDownloaded(StreamMetadata data) {
        outer.showStreamTrackInfo(item, data);
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -3 and -1 store the stream uri in lastBadUri; any other code is ignored and
        // leaves the previous value in place.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadUri = streamUri;
                break;
        }
    }

    Audio263948_TrackMetadataLoadListener(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
