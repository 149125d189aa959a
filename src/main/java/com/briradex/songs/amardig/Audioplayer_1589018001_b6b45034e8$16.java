package com.briradex.songs.amardig;

/**
 * Listener used to remain up-to-date as track information is loaded.
 */
final class Audioplayer_1589018001_b6b45034e8$16 implements TrackInfoLoader.DownloadListener {
    /**
     * item is fixed at construction, so each result is reported for the AudioItem the request was
     * made for.
     */
    final AudioPlayerActivity owner;

    final AudioItem item;

    /**
     * @param audioPlayer Owning player.
     * @param audioItem Current AudioItem.
     */
    Audioplayer_1589018001_b6b45034e8$16(AudioPlayerActivity audioPlayer,
            AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    /**
     * Hand loaded track info to the player.
     */
    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        AudioPlayerActivity.onTrackInfoLoaded(owner, item, trackInfo);
    }

    /**
     * @param message
     * @param messageId
     */
    @Override
    public void onTrackMessage(String message, int messageId) {
        // Keep the message for codes -3 and -1.
        if (messageId == -3
                || messageId == -1) {
            // Any other message id is ignored, and each kept message replaces the previous one.
            owner.trackInfoError = message;
        }
    }
}
