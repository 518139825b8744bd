package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258984_TrackInfoReceiver implements TrackInfoCallback {
	final Audio258984 outer;
	final AudioItem item;
	
	Audio258984_TrackInfoReceiver(Audio258984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and year so no values from an earlier track
		// remain. Shoutcast is always cleared before the track info dialog shows.
		outer.removeDialog(Audio258984.DIALOG_ID_TRACKINFO_PROGRESS);
		outer.hideRefreshSpinner();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(Audio258984.DIALOG_ID_TRACK_INFO);
	}
}
