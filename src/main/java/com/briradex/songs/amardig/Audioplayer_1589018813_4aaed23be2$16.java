/*
 * Listener bound to one AudioPlayerActivity and AudioItem: codes -3 and -1 from onTrackMessage
 * store the message in the activity's trackInfoError, other codes are ignored, and loaded track
 * info goes to AudioPlayerActivity.onTrackInfoLoaded along with the kept item.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$16
    implements TrackInfoLoader.DownloadListener
{

    final AudioPlayerActivity owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$16(AudioPlayerActivity activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackMessage(String message, int code)
    {
        if(code == -3 || code == -1)
            owner.trackInfoError = message;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        AudioPlayerActivity.onTrackInfoLoaded(owner, audioItem, trackInfo);
    }
}
