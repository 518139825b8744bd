/*
 * Handles a finished track info lookup for one item: closes the progress dialog, stops the
 * progress refresh, fills the activity's info fields, marks the info as showing, refreshes the
 * list, then shows the dialog.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

// Shows the track info dialog with the looked-up artist, album and year.
final class TrackInfoReceiver implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio258997 owner;
	
	TrackInfoReceiver(Audio258997 audio, AudioItem audioItem) {
		super();
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		owner.removeDialog(Audio258997.DIALOG_ID_PROGRESS);
		
		owner.stopRefreshProgress();
		owner.infoTitle = item.title;
			
		// A null result blanks artist, album and year, so values left over from an earlier track
		// are never shown.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist =  owner.infoAlbum = owner.infoYear = "";							
		}
		
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.infoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.refreshList();
		
		owner.showDialog(Audio258997.DIALOG_ID_TRACK_INFO);

	}
}
