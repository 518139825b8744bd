/*
 * Shows basic track info for one item when no richer metadata is used: it removes dialog 3,
 * refreshes the list, fills the activity's track-info fields from the item alone and opens dialog
 * 2.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class TrackInfoFallbackTask implements Runnable {

    Audio263962 audio;
    AudioItem item;

    TrackInfoFallbackTask(Audio263962 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.hideRefreshAction();
        audio.refreshList();

        // Artist, album, year and Shoutcast fields are set to empty strings so values from an
        // earlier track are not shown, and the scroll position returns to the top.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
