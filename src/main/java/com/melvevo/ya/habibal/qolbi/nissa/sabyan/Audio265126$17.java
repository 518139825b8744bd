package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio265126$17
implements TrackInfoCallback {

	final Audio265126 owner;
	final AudioItem item;
	Audio265126$17(Audio265126 owner, AudioItem item2) {
		this.owner = owner;
		this.item = item2;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio265126.resetTrackInfoState(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio265126.refreshTrackInfoFields(this.owner);
		this.owner.showingTrackInfo = true;
		Audio265126.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
