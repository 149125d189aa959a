package com.briradex.songs.amardig;

/**
 * Shows the track info dialog with only the details known from the audio item.
 */
final class Audioplayer_1589018910_6306f76bf6$18 implements Runnable
{
    Audioplayer_1589018910_6306f76bf6$18(AudioPlayerActivity player, AudioItem audioItem)
    {
        this.owner = player;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the playlist info callback, but without any playlist details.
        this.owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(this.owner);
        // Here resetInfoDialog runs before the fields are filled and before showTrackInfo is
        // set.
        AudioPlayerActivity.resetInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        AudioPlayerActivity.updateTrackInfoViews(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }

    private final AudioPlayerActivity owner;
    private final AudioItem item;
}
