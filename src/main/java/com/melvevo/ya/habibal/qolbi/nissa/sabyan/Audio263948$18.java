package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio263948$18
    implements Runnable {

    final Audio263948 outer;
    final AudioItem item;
    
        /**
         * The same fields as the track info callback, with artist, album, genre and comment empty.
         * Here access$5300 runs before the fields are filled.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.hideRefreshButton();
            outer.refreshList();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

    Audio263948$18(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
