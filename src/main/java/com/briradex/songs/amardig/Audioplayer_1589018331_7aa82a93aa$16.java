package com.briradex.songs.amardig;

final class Audioplayer_1589018331_7aa82a93aa$16 implements TrackInfoLoader.DownloadListener {
	final Audioplayer_1589018331_7aa82a93aa outer;
	final AudioItem item;

	Audioplayer_1589018331_7aa82a93aa$16(Audioplayer_1589018331_7aa82a93aa outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		outer.gotInfo(item, trackInfo);
	}

	@Override
	public final void onError(String desc, int code) {
		// Only codes -3 and -1 store the description. Every other error code is ignored.
		if (code == -3 || code == -1) {
			outer.trackInfoError = desc;
		}
	}
}
