package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$18 implements Runnable {
	final Audioplayer_1589018238_f92956463d this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$18(Audioplayer_1589018238_f92956463d activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void run() {
		// Same result as a null info: the title and file name come from the item, the other tags
		// are blank, and dialog 2 opens.
		this$1.removeDialog(3);
		Audioplayer_1589018238_f92956463d.access$5300(this$1);
		Audioplayer_1589018238_f92956463d.access$5500(this$1);
		this$1.tagTitle = val$item.title;
		this$1.tagArtist = "";
		this$1.tagAlbum = "";
		this$1.tagGenre = "";
		this$1.tagComment = "";
		this$1.tagFileName = val$item.fileName;
		Audioplayer_1589018238_f92956463d.access$5100(this$1);
		this$1.editingTags = true;
		this$1.showDialog(2);
	}
}
