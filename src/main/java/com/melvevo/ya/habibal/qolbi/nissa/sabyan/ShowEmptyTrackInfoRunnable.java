/*
 * Closes the progress dialog, stops the progress refresh and refreshes the list, then copies the
 * item's title and description into the activity's info fields, blanks the rest and resets the
 * scroll position to 0. showingTrackInfo is set before the dialog is shown.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

// Shows the track info dialog without artist, album and year.
final class ShowEmptyTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio258997 owner;
	
	ShowEmptyTrackInfoRunnable(Audio258997 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {

		owner.removeDialog(Audio258997.DIALOG_ID_PROGRESS);

		owner.stopRefreshProgress();
		owner.refreshList();
		owner.infoTitle = item.title;
		owner.infoArtist = owner.infoAlbum = owner.infoYear = "";
	    owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;

		owner.showingTrackInfo = true;
		
		owner.showDialog(Audio258997.DIALOG_ID_TRACK_INFO);
	}
}
