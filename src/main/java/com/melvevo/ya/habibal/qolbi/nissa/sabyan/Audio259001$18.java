package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio259001$18 implements Runnable {
    final Audio259001 this$0;
    final AudioItem val$item;

    Audio259001$18(Audio259001 audio259001, AudioItem audioitem) {
        this$0 = audio259001;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        // The same display as the track-info callback, but with no track info. Here refreshPlaylistView()
        // runs before the fields are set.
        this$0.refreshPlaylistView();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), as in the track-info callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
