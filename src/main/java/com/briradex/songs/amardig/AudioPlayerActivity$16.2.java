package com.briradex.songs.amardig;

final class AudioPlayerActivity$16 implements TrackInfoLoader.DownloadListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo trackInfo) {
        AudioPlayerActivity.access$3300(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message
        if(code == -3 || code == -1) {
            // Other codes are dropped and leave any earlier trackInfoError untouched.
            this.owner.trackInfoError = message;
        }
    }
}
