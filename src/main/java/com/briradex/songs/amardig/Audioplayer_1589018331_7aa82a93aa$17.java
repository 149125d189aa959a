package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$17 implements InfoCallback {
	final Audioplayer_1589018331_7aa82a93aa outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$17(Audioplayer_1589018331_7aa82a93aa outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(PlaylistInfo playlistInfo) {
		// Replaces dialog 3 with dialog 2.
		outer.removeDialog(3);
		outer.dismissDialogue();
		outer.infoTitle = item.title;
		if (playlistInfo != null) {
			outer.infoAuthor = playlistInfo.author;
			outer.infoPublisher = playlistInfo.publisher;
			outer.infoDate = playlistInfo.date;
		} else {
			outer.infoAuthor = "";
			outer.infoPublisher = "";
			outer.infoDate = "";
		}
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		outer.updateInfoLine();
		// Set before refreshOptionsMenu so the rebuilt menu sees it.
		outer.infoRequested = true;
		outer.refreshOptionsMenu();
		outer.showDialog(2);
	}
}
