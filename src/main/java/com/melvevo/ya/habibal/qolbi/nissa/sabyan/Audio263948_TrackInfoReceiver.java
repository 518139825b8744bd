package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio263948_TrackInfoReceiver
    implements TrackInfoCallback {

    final Audio263948 outer;
    final AudioItem item;
    Audio263948_TrackInfoReceiver(Audio263948 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
        /**
         * A null info leaves artist, album and year empty. The shoutcast field is always cleared
         * and the description always comes from the item.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            outer.removeDialog(Audio263948.DIALOG_GETTING_TRACK_INFO);
            outer.hideRefreshSpinner();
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
            // showingTrackInfo is set only after every info field is filled, and before the dialog shows.
            outer.showingTrackInfo = true;
            outer.refreshList();
            outer.showDialog(Audio263948.DIALOG_TRACK_INFO);
        }
}
