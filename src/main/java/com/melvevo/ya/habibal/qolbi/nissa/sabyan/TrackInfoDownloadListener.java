/*
 * Receives the outcome of a stream metadata fetch for one item: on success it asks the activity to
 * show that item's track info, and on errors -3 or -1 it records the stream URL as the activity's
 * last bad URI.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener {

    Audio263962 audio;
    AudioItem item;

    TrackInfoDownloadListener (final Audio263962 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamMetadata trackInfo) {
        // The listener only forwards the item and metadata to the activity; it does not change
        // either.
        audio.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String streamUrl, int responseCode) {

        // Only codes -3 and -1 record the stream URL in lastBadUri. Other codes are ignored.
        switch (responseCode) {
            case -3:
            case -1: {
                audio.lastBadUri = streamUrl;
                break;
            }
            default:
                break;
        }
    }
}
