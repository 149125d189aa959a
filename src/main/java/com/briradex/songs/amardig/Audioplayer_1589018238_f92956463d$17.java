package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$17 implements InfoCallback {
	final AudioPlayerActivity this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$17(AudioPlayerActivity activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void onPlaylistInfoLoaded(PlaylistInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$1.removeDialog(3);
		AudioPlayerActivity.access$5300(this$1);
		this$1.trackInfoTitle = val$item.title;
		// A null info still opens the tag editor, with artist, album and year blank.
		if (info != null) {
			this$1.trackInfoArtist = info.artist;
			this$1.trackInfoAlbum = info.album;
			this$1.trackInfoYear = info.year;
		}
		else {
			this$1.trackInfoArtist = "";
			this$1.trackInfoAlbum = "";
			this$1.trackInfoYear = "";
		}
		this$1.trackInfoComment = "";
		this$1.trackInfoLocation = val$item.location;
		AudioPlayerActivity.access$5100(this$1);
		this$1.showTrackInfo = true;
		AudioPlayerActivity.access$5500(this$1);
		this$1.showDialog(2);
	}
}
