package com.briradex.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589018238_f92956463d$19 implements Runnable {
	final AudioPlayerActivity owner;
	
	Audioplayer_1589018238_f92956463d$19(AudioPlayerActivity activity) {
		owner = activity;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes dialog 3 and shows the error as a long toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
