/*
 * Fills the owner's track-info fields from a fetched TrackInfo and then shows dialog 2. The title
 * and description always come from the item. Artist, album and year come from the info, or are
 * empty strings when it is null.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio265126_TrackInfoReceiver
implements TrackInfoCallback {

	final Audio265126 owner;
	final AudioItem item;
	Audio265126_TrackInfoReceiver(Audio265126 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.hideRefreshMenu();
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
		// The scroll position starts at 0 for each new track.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// Here refreshList runs after the fields are set, unlike in the empty-info runnable.
		this.owner.refreshList();
		this.owner.showDialog(2);
	}
}
