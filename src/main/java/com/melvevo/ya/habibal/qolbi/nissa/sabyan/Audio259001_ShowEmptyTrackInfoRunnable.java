package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001_ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio259001 outer;
    final AudioItem item;

    Audio259001_ShowEmptyTrackInfoRunnable(Audio259001 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio259001.DIALOG_ID_TRACKINFO_PROGRESS);
        outer.hideRefreshSpinner();
        // The same display as the track-info callback, but with no track info. Here refreshPlaylistView()
        // runs before the fields are set.
        outer.refreshPlaylistView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before the track info dialog shows, as in the track-info callback.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio259001.DIALOG_ID_TRACK_INFO);
    }
}
