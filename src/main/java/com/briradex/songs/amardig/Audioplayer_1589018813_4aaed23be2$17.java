package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$17
    implements InfoCallback
{

    final Audioplayer_1589018813_4aaed23be2 owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$17(Audioplayer_1589018813_4aaed23be2 activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistInfo)
    {
        // Dialog 3 is removed first on every outcome, as in the two runnables that handle failure.
        owner.removeDialog(3);
        Audioplayer_1589018813_4aaed23be2.access$5300(owner);
        owner.infoTitle = audioItem.title;
        // A null result still opens dialog 2, with artist, album and year blank. Title and path
        // always come from the audio item.
        if(playlistInfo != null)
        {
            owner.infoArtist = playlistInfo.artist;
            owner.infoAlbum = playlistInfo.album;
            owner.infoYear = playlistInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = audioItem.path;
        Audioplayer_1589018813_4aaed23be2.access$5100(owner);
        // Set before dialog 2 is shown.
        owner.trackInfoReady = true;
        Audioplayer_1589018813_4aaed23be2.access$5500(owner);
        owner.showDialog(2);
    }
}
