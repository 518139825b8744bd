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

		owner.removeDialog(3);
		
		Audio258997.resetTrackInfoViews(owner);
		owner.trackInfoTitle = item.title;
			
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist =  owner.trackInfoAlbum = owner.trackInfoYear = "";							
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio258997.updateTrackInfoViews(owner);
		
		// The flag is set before the controls are updated. ShowEmptyTrackInfoRunnable updates them
		// before setting it.
		owner.showingTrackInfo = true;
		Audio258997.updateTrackInfoControls(owner);
		
		owner.showDialog(2);

	}
}
