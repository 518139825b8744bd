/*
 * Shows the Audio258990 track info dialog for an item using only its title and description. It
 * closes the progress dialog, stops the refresh animation, refreshes the playlist, blanks the
 * other fields and resets the scroll position to the top.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258990_ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio258990 outer;
	final AudioItem item;
	
	Audio258990_ShowEmptyTrackInfoRunnable(Audio258990 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio258990.DIALOG_TRACK_INFO_PROGRESS);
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
		outer.showDialog(Audio258990.DIALOG_TRACK_INFO);
	}
}
