package com.briradex.songs.amardig;

/**
 * Shows the track info dialog with only the details known from the audio item.
 */
final class Audioplayer_1589018910_6306f76bf6$18 implements Runnable
{
    Audioplayer_1589018910_6306f76bf6$18(Audioplayer_1589018910_6306f76bf6 player, AudioItem audioItem)
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the playlist info callback, but without any playlist details.
        this.owner.removeDialog(3);
        Audioplayer_1589018910_6306f76bf6.resetTrackInfo(this.owner);
        // Here updateTrackDetails runs before the fields are filled and before showingTrackInfo is
        // set.
        Audioplayer_1589018910_6306f76bf6.updateTrackDetails(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1589018910_6306f76bf6.refreshTrackView(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    private final Audioplayer_1589018910_6306f76bf6 owner;
    private final AudioItem item;
}
