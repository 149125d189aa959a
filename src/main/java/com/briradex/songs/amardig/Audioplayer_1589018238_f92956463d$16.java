package com.briradex.songs.amardig;

/**
 * Handles the track info result for one item.
 */
final class Audioplayer_1589018238_f92956463d$16 implements TrackInfoLoader.Listener {
	final Audioplayer_1589018238_f92956463d this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$16(Audioplayer_1589018238_f92956463d activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		Audioplayer_1589018238_f92956463d.access$3300(this$1, val$item, trackInfo);
	}
	
	@Override
	public final void onLoadError(String artworkURI, int statusCode) {
		// Only status codes -3 and -1 keep the artwork URI; other errors leave artworkUri
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this$1.artworkUri = artworkURI;
		}
	}
}
