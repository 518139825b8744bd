/*
 * Shows the Audio258984 track info dialog for an item using only its title and description. It
 * closes the progress dialog, hides the spinner, refreshes the playlist, blanks the other fields
 * and resets the scroll position to the top.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio258984_ShowEmptyTrackInfoRunnable implements Runnable {
	final Audio258984 outer;
	final AudioItem item;
	
	Audio258984_ShowEmptyTrackInfoRunnable(Audio258984 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio258984.DIALOG_ID_TRACKINFO_PROGRESS);
		outer.hideRefreshSpinner();
		outer.refreshPlaylistView();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio258984.DIALOG_ID_TRACK_INFO);
	}
}
