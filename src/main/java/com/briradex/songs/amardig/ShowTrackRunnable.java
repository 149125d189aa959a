package com.briradex.songs.amardig;

/**
 * Shows the info dialog for an item without any additional track info.
 */
final class ShowTrackRunnable implements Runnable {
	final Audioplayer_1589018706_e7c7f0c098 owner;

	// the item this listener is for
	final AudioItem item;

	// Constructor
	ShowTrackRunnable(final Audioplayer_1589018706_e7c7f0c098 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Sets info view fields on owner and shows the dialog to the user.
	 */
	@Override
	public final void run() {
		// Same steps as TrackInfoListener with a null info, except that the toast comes before the
		// fields are set.
		owner.removeDialog(3);
		owner.resetInfo();
		owner.showNotOfferedVersionToast();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateInfo();
		// Set after updateInfo() and before the dialog is shown.
		owner.infoReady = true;
		owner.showDialog(2);
	}
}
