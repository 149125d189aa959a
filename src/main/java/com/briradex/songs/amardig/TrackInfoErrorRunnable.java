package com.briradex.songs.amardig;

import android.widget.Toast;

/**
 * Runnable for an error which occured while getting the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final AudioPlayerActivity owner;

	// Constructor .
	TrackInfoErrorRunnable(final AudioPlayerActivity owner) {
		this.owner = owner;
	}

	/**
	 * Removes the pending dialog and shows that we can not get the track info.
	 */
	@Override
	public final void run() {
		// Only removes dialog 3; no info dialog follows. The owner is the Context for the toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
