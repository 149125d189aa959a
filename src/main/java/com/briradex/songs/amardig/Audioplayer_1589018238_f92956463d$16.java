/*
 * Receives track-info download callbacks for one AudioItem on behalf of AudioPlayerActivity: a
 * loaded TrackInfo is handed to the activity's static onTrackInfoLoaded together with the item,
 * and some messages are stored as the activity's trackInfoError.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018238_f92956463d$16 implements TrackInfoLoader.DownloadListener {
	final AudioPlayerActivity owner;
	final AudioItem item;
	
	Audioplayer_1589018238_f92956463d$16(AudioPlayerActivity activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		AudioPlayerActivity.onTrackInfoLoaded(owner, item, trackInfo);
	}
	
	@Override
	public final void onTrackMessage(String message, int statusCode) {
		// Only status codes -3 and -1 keep the message; other errors leave trackInfoError
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			owner.trackInfoError = message;
		}
	}
}
