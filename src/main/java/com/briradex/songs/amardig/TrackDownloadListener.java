package com.briradex.songs.amardig;

/**
 * Forwards downloaded track info to the player and records some download errors as its error text.
 */
final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener
{
	final Audioplayer_1589018074_9c3c941757 audioplayer;
	final AudioItem item;

	TrackDownloadListener(Audioplayer_1589018074_9c3c941757 audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo value)
	{
		Audioplayer_1589018074_9c3c941757.applyTrackInfo(audioplayer, item, value);
	}

	@Override
	public final void onError(String filename, int responseCode)
	{
		// Response codes -3 and -1 both store the filename as the error text. Other codes are
		// ignored.
		if (responseCode == -3)
		{
			audioplayer.errorText = filename;
		} else if (responseCode == -1)
		{
			audioplayer.errorText = filename;
		} 
	}
}
