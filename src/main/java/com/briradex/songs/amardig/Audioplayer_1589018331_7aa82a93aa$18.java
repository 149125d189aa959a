package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$18 implements Runnable {
	final Audioplayer_1589018331_7aa82a93aa outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$18(Audioplayer_1589018331_7aa82a93aa outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissDialogue();
		outer.refreshOptionsMenu();
		outer.infoTitle = item.title;
		outer.infoAuthor = "";
		outer.infoPublisher = "";
		outer.infoDate = "";
		outer.infoNotes = "";
		outer.infoDescription = item.description;
		outer.updateInfoLine();
		outer.infoRequested = true;
		outer.showDialog(2);
	}
}
