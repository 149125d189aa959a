/*
 * Runnable that shows the track info dialog for one item when no extra info is available. It
 * closes dialog 3 and the loading indicator, keeps only the item's title and location, clears the
 * other fields, refreshes the views and opens dialog 2.
 */
package com.briradex.songs.amardig;

final class AudioPlayerActivity$18
implements Runnable
{
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$18(
        AudioPlayerActivity owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        AudioPlayerActivity.resetInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        AudioPlayerActivity.updateTrackInfoViews(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
