/*
 * Receives the fetched track info for one playlist item, copies it into the activity's track-info
 * fields, and then shows the track info dialog. The title and description always come from the
 * item. Artist, album and year come from the info, or are empty strings when it is null.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001_TrackInfoReceiver implements TrackInfoCallback {
    final Audio259001 outer;
    final AudioItem item;

    Audio259001_TrackInfoReceiver(Audio259001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio259001.DIALOG_ID_TRACKINFO_PROGRESS);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        // A null info gives the same result as the empty-info runnable, with all three fields set
        // to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are filled in before this call and before the track info dialog shows, so the dialog is
        // built from the new values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.refreshPlaylistView();
        outer.showDialog(Audio259001.DIALOG_ID_TRACK_INFO);
    }
}
