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
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$5100(outer);
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$5300(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            com.melvevo.ya.habibal.qolbi.nissa.sabyan.Audio263948.access$4900(outer);
            outer.infoReady = true;
            outer.showDialog(2);
        }

    Audio263948$18(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
}
