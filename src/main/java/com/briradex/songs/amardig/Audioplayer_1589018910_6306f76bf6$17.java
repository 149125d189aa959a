package com.briradex.songs.amardig;

/**
 * This is the callback to receive the playlist info.
 */
final class Audioplayer_1589018910_6306f76bf6$17 implements InfoCallback
{
    Audioplayer_1589018910_6306f76bf6$17(AudioPlayerActivity player, AudioItem audioItem)
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistInfoLoaded(PlaylistInfo playlistInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        this.owner.removeDialog(3);
        // The loading indicator is hidden before the fields are filled.
        AudioPlayerActivity.hideLoadingIndicator(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // With no playlist info, artist, album and year are blanked. The comment is always
        // cleared.
        if (playlistInfo != null) {
            this.owner.trackInfoArtist = playlistInfo.artist;
            this.owner.trackInfoAlbum = playlistInfo.album;
            this.owner.trackInfoYear = playlistInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        AudioPlayerActivity.updateTrackInfoViews(this.owner);
        // showTrackInfo is set before resetInfoDialog and showDialog run.
        this.owner.showTrackInfo = true;
        AudioPlayerActivity.resetInfoDialog(this.owner);
        this.owner.showDialog(2);
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
