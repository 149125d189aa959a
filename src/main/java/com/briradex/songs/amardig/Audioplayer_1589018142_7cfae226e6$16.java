/*
 * Listener for one audio item's track-info download: it hands the loaded details to the activity
 * together with that item, and keeps the text of some track messages on the activity.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018142_7cfae226e6$16 implements TrackInfoLoader.DownloadListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1589018142_7cfae226e6$16(final AudioPlayerActivity owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        AudioPlayerActivity.onTrackInfoLoaded(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onTrackMessage(final String error, final int code) {
        // Only codes -3 and -1 store the message in trackInfoError; any other code is ignored and
        // leaves the earlier error text in place.
        if (code == -3 || code == -1) {
            this.owner.trackInfoError = error;
        }
    }
}
