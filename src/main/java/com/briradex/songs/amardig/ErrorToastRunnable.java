/*
 * Runnable that closes the activity's loading dialog, then shows a long toast saying track info
 * could not be fetched.
 */
package com.briradex.songs.amardig;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
	final AudioPlayerActivity audioplayer;
	
	ErrorToastRunnable(AudioPlayerActivity audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	@Override
	public final void run()
	{
		/* 3: loading dialog */
		audioplayer.removeDialog(3);

		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
