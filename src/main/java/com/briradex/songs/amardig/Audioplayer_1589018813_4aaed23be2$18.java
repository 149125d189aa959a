/*
 * Runnable bound to one AudioPlayerActivity and AudioItem that removes dialog 3, hides the loading
 * indicator and then shows track-info dialog 2 with only the item's title and location, every
 * other field set to an empty string.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$18
    implements Runnable
{

    final AudioPlayerActivity owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$18(AudioPlayerActivity activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        AudioPlayerActivity.resetInfoDialog(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoComment = "";
        owner.trackInfoLocation = audioItem.location;
        AudioPlayerActivity.updateTrackInfoViews(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
