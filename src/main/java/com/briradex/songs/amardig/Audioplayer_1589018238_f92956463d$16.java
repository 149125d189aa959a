package com.briradex.songs.amardig;

/**
 * Handles the track info result for one item.
 */
final class Audioplayer_1589018238_f92956463d$16 implements TrackInfoLoader.DownloadListener {
	final AudioPlayerActivity this$1;
	final AudioItem val$item;
	
	Audioplayer_1589018238_f92956463d$16(AudioPlayerActivity activity, AudioItem item) {
		this$1 = activity;
		val$item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		AudioPlayerActivity.access$3300(this$1, val$item, trackInfo);
	}
	
	@Override
	public final void onTrackMessage(String artworkURI, int statusCode) {
		// Only status codes -3 and -1 keep the artwork URI; other errors leave trackInfoError
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			this$1.trackInfoError = artworkURI;
		}
	}
}
