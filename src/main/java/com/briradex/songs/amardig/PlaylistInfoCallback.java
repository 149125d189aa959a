package com.briradex.songs.amardig;

final class PlaylistInfoCallback implements InfoCallback
{
	final Audioplayer_1589018074_9c3c941757 audioplayer;
	final AudioItem item;
	
	PlaylistInfoCallback(Audioplayer_1589018074_9c3c941757 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * Replaces the loading dialog with the info dialog. A null value leaves artist, album and year
	 * empty rather than null.
	 */
	@Override
	public final void onInfo(PlaylistInfo value)
	{
		/* 3: loading dialog */
		audioplayer.removeDialog(3);
		Audioplayer_1589018074_9c3c941757.hideLoadingState(audioplayer);
		audioplayer.itemName = item.name;
		if (value != null)
		{
			audioplayer.artist = value.artist;
			audioplayer.album = value.album;
			audioplayer.year = value.year;
		}
		else
		{
			audioplayer.artist = "";
			audioplayer.album = "";
			audioplayer.year = "";
		}
		audioplayer.comment = "";
		audioplayer.itemUrl = item.url;
		Audioplayer_1589018074_9c3c941757.applyInfoFields(audioplayer);
		// Set before refreshing and showing the dialog, so both see the new fields.
		audioplayer.infoReady = true;
		Audioplayer_1589018074_9c3c941757.refreshDisplay(audioplayer);
		/* 2: info dialog */
		audioplayer.showDialog(2);
	}
}
