package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio263948_ShowEmptyTrackInfoRunnable
    implements Runnable {

    final Audio263948 outer;
    final AudioItem item;
    
        /**
         * The same fields as the track info callback, with artist, album, year and shoutcast empty.
         * Here refreshList() runs before the fields are filled.
         */
        @Override
        public final void run() {
            outer.removeDialog(Audio263948.DIALOG_GETTING_TRACK_INFO);
            outer.hideRefreshSpinner();
            outer.refreshList();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(Audio263948.DIALOG_TRACK_INFO);
        }

    Audio263948_ShowEmptyTrackInfoRunnable(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
