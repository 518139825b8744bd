package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001$17 implements TrackInfoCallback {
    final Audio259001 this$0;
    final AudioItem val$item;

    Audio259001$17(Audio259001 audio259001, AudioItem audioitem) {
        this$0 = audio259001;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Fields are filled in before this call and before showDialog(2), so the dialog is built
        // from the new values.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.refreshPlaylistView();
        this$0.showDialog(2);
    }
}
