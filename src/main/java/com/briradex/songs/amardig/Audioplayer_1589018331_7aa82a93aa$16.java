/*
 * Listens for track info downloads for one AudioItem and passes the loaded info to
 * AudioPlayerActivity. Messages with code -3 or -1 store their description as the activity's
 * trackInfoError, and other codes are ignored.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$16 implements TrackInfoLoader.DownloadListener {
	final AudioPlayerActivity outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$16(AudioPlayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		AudioPlayerActivity.onTrackInfoLoaded(outer, item, trackInfo);
	}

	@Override
	public final void onTrackMessage(String desc, int code) {
		if (code == -3 || code == -1) {
			outer.trackInfoError = desc;
		}
	}
}
