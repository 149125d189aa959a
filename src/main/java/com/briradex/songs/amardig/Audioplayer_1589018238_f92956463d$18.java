/*
 * Shows the track-info dialog for one AudioItem with only the item's title and location: it closes
 * dialog 3, hides the loading indicator, resets the dialog, clears artist, album, year and
 * comment, updates the views and opens dialog 2.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$18 implements Runnable {
	final AudioPlayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1589018238_f92956463d$18(AudioPlayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(owner);
		AudioPlayerActivity.resetInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(owner);
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
