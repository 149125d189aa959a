package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$17 implements PlaylistInfoListener {
	final Audioplayer_1589018238_f92956463d this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$17(Audioplayer_1589018238_f92956463d activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void onInfoLoaded(PlaylistInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$1.removeDialog(3);
		Audioplayer_1589018238_f92956463d.access$5300(this$1);
		this$1.tagTitle = val$item.title;
		// A null info still opens the tag editor, with artist, album and genre blank.
		if (info != null) {
			this$1.tagArtist = info.artist;
			this$1.tagAlbum = info.album;
			this$1.tagGenre = info.genre;
		}
		else {
			this$1.tagArtist = "";
			this$1.tagAlbum = "";
			this$1.tagGenre = "";
		}
		this$1.tagComment = "";
		this$1.tagFileName = val$item.fileName;
		Audioplayer_1589018238_f92956463d.access$5100(this$1);
		this$1.editingTags = true;
		Audioplayer_1589018238_f92956463d.access$5500(this$1);
		this$1.showDialog(2);
	}
}
