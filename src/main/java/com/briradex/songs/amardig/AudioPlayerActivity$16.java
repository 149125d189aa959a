/*
 * Relays track info loading for one audio item: loaded info goes to the activity's static handler
 * together with the item, and a message coded -3 or -1 becomes the activity's error text.
 */
package com.briradex.songs.amardig;

final class AudioPlayerActivity$16
implements TrackInfoLoader.DownloadListener
{
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$16(
        AudioPlayerActivity owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        AudioPlayerActivity.onTrackInfoLoaded(owner, item, trackInfo);
    }

    @Override
    public final void onTrackMessage(String message, int code)
    {
        if (code == -3 || code == -1)
        {
            owner.trackInfoError = message;
        }
    }
}
