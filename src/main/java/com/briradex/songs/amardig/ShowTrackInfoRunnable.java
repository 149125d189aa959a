/*
 * Runnable that opens the info dialog showing only the item's title and location, after closing
 * the loading dialog and indicator.
 */
package com.briradex.songs.amardig;

final class ShowTrackInfoRunnable implements Runnable
{
	final AudioPlayerActivity audioplayer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(AudioPlayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		/* 3: loading dialog */
		audioplayer.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(audioplayer);
		
		AudioPlayerActivity.resetInfoDialog(audioplayer);
		
		audioplayer.trackInfoTitle = item.title;
		// The remaining fields are set to empty strings, so values left from a previously shown
		// track are replaced.
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoComment = "";
		audioplayer.trackInfoLocation = item.location;

		AudioPlayerActivity.updateTrackInfoViews(audioplayer);

		audioplayer.showTrackInfo = true;

		/* 2: info dialog */
		audioplayer.showDialog(2);
	}
}
