/*
 * Callback bound to one AudioPlayerActivity and AudioItem that turns loaded playlist info into the
 * track-info dialog. It removes dialog 3 and hides the loading indicator, fills the activity's
 * track-info fields from the item's title and location plus the info's artist, album and year,
 * updates the views, resets the info dialog, and shows dialog 2.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018813_4aaed23be2$17
    implements InfoCallback
{

    final AudioPlayerActivity owner;
    final AudioItem audioItem;

    Audioplayer_1589018813_4aaed23be2$17(AudioPlayerActivity activity, AudioItem item)
    {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onPlaylistInfoLoaded(PlaylistInfo playlistInfo)
    {
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        owner.trackInfoTitle = audioItem.title;
        // With null info, artist, album and year become empty strings, so those fields never hold
        // null here.
        if(playlistInfo != null)
        {
            owner.trackInfoArtist = playlistInfo.artist;
            owner.trackInfoAlbum = playlistInfo.album;
            owner.trackInfoYear = playlistInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = audioItem.location;
        AudioPlayerActivity.updateTrackInfoViews(owner);
        owner.showTrackInfo = true;
        AudioPlayerActivity.resetInfoDialog(owner);
        owner.showDialog(2);
    }
}
