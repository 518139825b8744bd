/*
 * Fills the activity's track-info fields when a track-info lookup finishes, then refreshes the
 * list and opens dialog 2. Title and description always come from the item. Artist, album and year
 * come from the lookup result.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    Audio263962 audio;
    AudioItem item;

    TrackInfoLoadedCallback(Audio263962 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);

        audio.hideRefreshAction();

        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // as in TrackInfoFallbackTask.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo =  true;

        audio.refreshList();
        audio.showDialog(2);
    }
}
