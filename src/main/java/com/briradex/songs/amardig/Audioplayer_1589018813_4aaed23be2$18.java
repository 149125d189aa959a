package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$18
    implements Runnable
{

    final Audioplayer_1589018813_4aaed23be2 owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$18(Audioplayer_1589018813_4aaed23be2 activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1589018813_4aaed23be2.access$5300(owner);
        Audioplayer_1589018813_4aaed23be2.access$5500(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audioplayer_1589018813_4aaed23be2.access$5100(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
