package com.briradex.songs.amardig;

/**
 * Forwards downloaded track info to the player and records some download errors as its error text.
 */
final class TrackDownloadListener implements TrackInfoLoader.DownloadListener
{
	final AudioPlayerActivity audioplayer;
	final AudioItem item;

	TrackDownloadListener(AudioPlayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo value)
	{
		AudioPlayerActivity.onTrackInfoLoaded(audioplayer, item, value);
	}

	@Override
	public final void onTrackMessage(String message, int responseCode)
	{
		// Response codes -3 and -1 both store the message as the error text. Other codes are
		// ignored.
		if (responseCode == -3)
		{
			audioplayer.trackInfoError = message;
		} else if (responseCode == -1)
		{
			audioplayer.trackInfoError = message;
		} 
	}
}
