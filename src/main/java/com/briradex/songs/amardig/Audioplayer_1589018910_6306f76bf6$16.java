/*
 * Passes track info loaded for one audio item on to the owning activity, and keeps a message's
 * text only for certain error codes.
 */
package com.briradex.songs.amardig;

/**
 * This is the callback to receive the track information.
 */
final class Audioplayer_1589018910_6306f76bf6$16 implements TrackInfoLoader.DownloadListener
{
    Audioplayer_1589018910_6306f76bf6$16(AudioPlayerActivity player, AudioItem audioItem)
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        AudioPlayerActivity.onTrackInfoLoaded(this.owner, this.item, trackInfo);
    }

    @Override
    public final void onTrackMessage(String message, int errorCode)
    {
        // Only codes -3 and -1 store the message; any other code drops it and leaves
        // trackInfoError unchanged.
        if ((errorCode == -3) ||
                (errorCode == -1))
        {
            this.owner.trackInfoError = message;
        }
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;

}
