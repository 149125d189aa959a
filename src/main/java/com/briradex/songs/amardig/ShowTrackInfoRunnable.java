package com.briradex.songs.amardig;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audioplayer_1589018074_9c3c941757 audioplayer;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audioplayer_1589018074_9c3c941757 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}
	
	/**
	 * Shows the info dialog without fetched details. Artist, album, year and comment are cleared,
	 * and only name and URL come from the item.
	 */
	@Override
	public final void run()
	{
		/* 3: loading dialog */
		audioplayer.removeDialog(3);
		Audioplayer_1589018074_9c3c941757.hideLoadingState(audioplayer);
		
		Audioplayer_1589018074_9c3c941757.refreshDisplay(audioplayer);
		
		audioplayer.itemName = item.name;
		audioplayer.artist = "";
		audioplayer.album = "";
		audioplayer.year = "";
		audioplayer.comment = "";
		audioplayer.itemUrl = item.url;

		Audioplayer_1589018074_9c3c941757.applyInfoFields(audioplayer);

		audioplayer.infoReady = true;

		/* 2: info dialog */
		audioplayer.showDialog(2);
	}
}
