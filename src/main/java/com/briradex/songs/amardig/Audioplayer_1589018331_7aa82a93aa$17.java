/*
 * Handles loaded playlist info for one AudioItem. It closes dialog 3, fills the activity's track
 * info fields from the item and, when present, the playlist info, refreshes the views and opens
 * dialog 2.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$17 implements InfoCallback {
	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$17(AudioPlayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfoLoaded(PlaylistInfo playlistInfo) {
		outer.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(outer);
		outer.trackInfoTitle = item.title;
		// A null playlistInfo blanks these fields, so values from a previously shown track do not
		// stay in the dialog.
		if (playlistInfo != null) {
			outer.trackInfoArtist = playlistInfo.artist;
			outer.trackInfoAlbum = playlistInfo.album;
			outer.trackInfoYear = playlistInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The comment field is always cleared on this path.
		outer.trackInfoComment = "";
		outer.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(outer);
		// Set before resetInfoDialog and showDialog run.
		outer.showTrackInfo = true;
		AudioPlayerActivity.resetInfoDialog(outer);
		outer.showDialog(2);
	}
}
