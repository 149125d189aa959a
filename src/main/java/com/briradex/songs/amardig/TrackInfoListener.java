package com.briradex.songs.amardig;

/**
 * Listens for the PlaylistInfo and fills the Info view.
 */
final class TrackInfoListener implements InfoCallback {

	final AudioPlayerActivity owner;

	// the item this listener is for
	final AudioItem item;
	
	// Constructor
	TrackInfoListener(final AudioPlayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Copies the received info to the owner and shows the info dialog.
	 */
	@Override
	public final void onPlaylistInfoLoaded(PlaylistInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(owner);
		// Copy relevant data to owner's view.
		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of keeping the previous values.
		if ( info != null ) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(owner);
		// Set after updateTrackInfoViews() and before showDialog(), so the dialog sees complete fields.
		owner.showTrackInfo = true;
		AudioPlayerActivity.resetInfoDialog(owner);
		owner.showDialog(2);
	}
}
