package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$18 implements Runnable {
	final AudioPlayerActivity this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$18(AudioPlayerActivity activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null info: the title and file name come from the item, the other tags
		// are blank, and dialog 2 opens.
		this$1.removeDialog(3);
		AudioPlayerActivity.access$5300(this$1);
		AudioPlayerActivity.access$5500(this$1);
		this$1.trackInfoTitle = val$item.title;
		this$1.trackInfoArtist = "";
		this$1.trackInfoAlbum = "";
		this$1.trackInfoYear = "";
		this$1.trackInfoComment = "";
		this$1.trackInfoLocation = val$item.location;
		AudioPlayerActivity.access$5100(this$1);
		this$1.showTrackInfo = true;
		this$1.showDialog(2);
	}
}
