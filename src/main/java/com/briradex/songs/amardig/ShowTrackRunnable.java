package com.briradex.songs.amardig;

/**
 * Shows the info dialog for an item without any additional track info.
 */
final class ShowTrackRunnable implements Runnable {
	final AudioPlayerActivity owner;

	// the item this listener is for
	final AudioItem item;

	// Constructor
	ShowTrackRunnable(final AudioPlayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Sets info view fields on owner and shows the dialog to the user.
	 */
	@Override
	public final void run() {
		// Same steps as TrackInfoListener with a null info, except that resetInfoDialog comes before the
		// fields are set.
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
		// Set after updateTrackInfoViews() and before the dialog is shown.
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}
}
