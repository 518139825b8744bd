package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258990_TrackInfoReceiver implements TrackInfoCallback {
	final Audio258990 outer;
	final AudioItem item;
	
	Audio258990_TrackInfoReceiver(Audio258990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and year so no values from an earlier track
		// remain. Shoutcast is always cleared before the track info dialog shows.
		outer.removeDialog(Audio258990.DIALOG_TRACK_INFO_PROGRESS);
		outer.stopRefreshAnimation();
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
		outer.showDialog(Audio258990.DIALOG_TRACK_INFO);
	}
}
