/*
 * Fills the activity's track-info fields when playlist info for one AudioItem arrives, then shows
 * it: dialog 3 is removed and the loading indicator hidden, title and location come from the item,
 * artist, album and year from the info, the comment is cleared, the views are updated and dialog 2
 * is opened.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$17 implements InfoCallback {
	final AudioPlayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1589018238_f92956463d$17(AudioPlayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onPlaylistInfoLoaded(PlaylistInfo info) {
		owner.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(owner);
		owner.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(owner);
		owner.showTrackInfo = true;
		AudioPlayerActivity.resetInfoDialog(owner);
		owner.showDialog(2);
	}
}
