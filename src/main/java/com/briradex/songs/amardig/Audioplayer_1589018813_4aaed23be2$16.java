package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$16
    implements TrackInfoLoader.DownloadListener
{

    final Audioplayer_1589018813_4aaed23be2 owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$16(Audioplayer_1589018813_4aaed23be2 activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep the message on the owner. Any other code is dropped.
        if(code == -3 || code == -1)
            owner.lastErrorMessage = message;
    }

    @Override
    public final void onDownloaded(TrackInfo trackInfo)
    {
        Audioplayer_1589018813_4aaed23be2.access$3300(owner, audioItem, trackInfo);
    }
}
