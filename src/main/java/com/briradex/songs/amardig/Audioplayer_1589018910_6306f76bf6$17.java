package com.briradex.songs.amardig;

/**
 * This is the callback to receive the playlist info.
 */
final class Audioplayer_1589018910_6306f76bf6$17 implements InfoCallback
{
    Audioplayer_1589018910_6306f76bf6$17(Audioplayer_1589018910_6306f76bf6 player, AudioItem audioItem)
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(PlaylistInfo playlistInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        this.owner.removeDialog(3);
        // The reset comes before the fields are filled, so it cannot clear the new values.
        Audioplayer_1589018910_6306f76bf6.resetTrackInfo(this.owner);
        this.owner.infoTitle = this.item.title;
        // With no playlist info, artist, album and genre are blanked. The comment is always
        // cleared.
        if (playlistInfo != null) {
            this.owner.infoArtist = playlistInfo.artist;
            this.owner.infoAlbum = playlistInfo.album;
            this.owner.infoGenre = playlistInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audioplayer_1589018910_6306f76bf6.refreshTrackView(this.owner);
        // showingTrackInfo is set before updateTrackDetails and showDialog run.
        this.owner.showingTrackInfo = true;
        Audioplayer_1589018910_6306f76bf6.updateTrackDetails(this.owner);
        this.owner.showDialog(2);
    }

    private final Audioplayer_1589018910_6306f76bf6 owner;
    private final AudioItem item;
}
