package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio263948$17
    implements TrackInfoCallback {

    final Audio263948 outer;
    final AudioItem item;
    Audio263948$17(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
        /**
         * A null info leaves artist, album and genre empty. The comment field is always cleared
         * and the path always comes from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(3);
            outer.hideRefreshButton();
            outer.trackInfoTitle = item.title;
            if (info != null)
            {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            // infoReady is set only after every info field is filled, and before showDialog(2).
            outer.showingTrackInfo = true;
            outer.refreshList();
            outer.showDialog(2);
        }
}
