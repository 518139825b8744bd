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
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$5100(outer);
            outer.infoTitle = item.title;
            if (info != null)
            {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoGenre = info.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$4900(outer);
            // infoReady is set only after every info field is filled, and before showDialog(2).
            outer.infoReady = true;
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$5300(outer);
            outer.showDialog(2);
        }
}
