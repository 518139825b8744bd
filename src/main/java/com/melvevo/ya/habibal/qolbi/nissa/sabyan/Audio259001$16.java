package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001$16 implements MetadataFetchTask.DownloadListener {
    final Audio259001 this$0;
    final AudioItem val$item;

    Audio259001$16(Audio259001 audio259001, AudioItem audioitem) {
        this$0 = audio259001;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamMetadata streammetadata) {
        this$0.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the text in lastBadHtml. Every other code is dropped.
        switch (i) {
            default:
                break;

            case -1:
            case -3:
                this$0.lastBadHtml = s;
                break;
        }
    }
}
