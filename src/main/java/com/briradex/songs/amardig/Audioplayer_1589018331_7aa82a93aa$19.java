/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.briradex.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589018331_7aa82a93aa$19 implements Runnable {
	final AudioPlayerActivity outer;

	Audioplayer_1589018331_7aa82a93aa$19(AudioPlayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
