/*
 * Shows the track info dialog for an item that has no track info. It first removes dialog 3, hides
 * the refresh menu and refreshes the list. It then takes the title and description from the item
 * and sets every other info field to empty or zero before showing dialog 2.
 */
package com.melvevo.ya.habibal.qolbi.nissa.sabyan;

final class Audio265126_ShowEmptyTrackInfoRunnable
implements Runnable {

	final Audio265126 owner;
	final AudioItem item;
	Audio265126_ShowEmptyTrackInfoRunnable(Audio265126 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideRefreshMenu();
		this.owner.refreshList();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
