package com.briradex.songs.amardig;

/**
 * Listens for the PlaylistInfo and fills the Info view.
 */
final class TrackInfoListener implements InfoCallback {

	final Audioplayer_1589018706_e7c7f0c098 owner;

	// the item this listener is for
	final AudioItem item;
	
	// Constructor
	TrackInfoListener(final Audioplayer_1589018706_e7c7f0c098 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Copies the received info to the owner and shows the info dialog.
	 */
	@Override
	public final void onInfoReceived(PlaylistInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetInfo();
		// Copy relevant data to owner's view.
		owner.infoTitle = item.title;
		// A null info blanks artist, album and genre instead of keeping the previous values.
		if ( info != null ) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateInfo();
		// Set after updateInfo() and before showDialog(), so the dialog sees complete fields.
		owner.infoReady = true;
		owner.showNotOfferedVersionToast();
		owner.showDialog(2);
	}
}
