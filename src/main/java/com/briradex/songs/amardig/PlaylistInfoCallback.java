/*
 * Callback that, once playlist info arrives, closes the loading dialog and indicator, fills the
 * activity's track-info fields from the item and the result, refreshes the views, and then opens
 * the info dialog.
 */
package com.briradex.songs.amardig;

final class PlaylistInfoCallback implements InfoCallback
{
	final AudioPlayerActivity audioplayer;
	final AudioItem item;
	
	PlaylistInfoCallback(AudioPlayerActivity audioplayer, AudioItem item)
	{
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfoLoaded(PlaylistInfo value)
	{
		/* 3: loading dialog */
		audioplayer.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(audioplayer);
		audioplayer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping earlier values, and the
		// comment is cleared in both cases.
		if (value != null)
		{
			audioplayer.trackInfoArtist = value.artist;
			audioplayer.trackInfoAlbum = value.album;
			audioplayer.trackInfoYear = value.year;
		}
		else
		{
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoComment = "";
		audioplayer.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(audioplayer);
		audioplayer.showTrackInfo = true;
		AudioPlayerActivity.resetInfoDialog(audioplayer);
		/* 2: info dialog */
		audioplayer.showDialog(2);
	}
}
