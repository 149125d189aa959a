/*
 * Fallback that shows dialog 2 with only the item's title and location, with every other track
 * info field blanked.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$18 implements Runnable {
	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$18(AudioPlayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioPlayerActivity.hideLoadingIndicator(outer);
		// Unlike the playlist info callback, this resets the info dialog before the fields are
		// filled in.
		AudioPlayerActivity.resetInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoLocation = item.location;
		AudioPlayerActivity.updateTrackInfoViews(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
