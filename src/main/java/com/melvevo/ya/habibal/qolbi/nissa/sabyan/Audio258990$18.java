package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258990$18 implements Runnable {
	final Audio258990 outer;
	final AudioItem item;
	
	Audio258990$18(Audio258990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This matches the null-trackInfo path, except the display is refreshed before the fields
		// are reset rather than after.
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.refreshPlaylistView();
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
}
