package com.briradex.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589018238_f92956463d$19 implements Runnable {
	final AudioPlayerActivity this$1;
	
	Audioplayer_1589018238_f92956463d$19(AudioPlayerActivity activity) {
		this$1 = activity;
	}
	
	@Override
	public final void run() {
		this$1.removeDialog(3);
		// Closes dialog 3 and shows the error as a long toast (1 is Toast.LENGTH_LONG).
		Toast.makeText(this$1, R.string.unable_to_get_track_info, 1).show();
	}
}
