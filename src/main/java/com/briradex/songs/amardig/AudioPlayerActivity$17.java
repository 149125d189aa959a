/*
 * Handles playlist info that arrives for one audio item. It closes dialog 3 and the loading
 * indicator, fills the activity's track info fields from the item and the playlist info, refreshes
 * the views, and then opens dialog 2.
 */
package com.briradex.songs.amardig;

final class AudioPlayerActivity$17
implements InfoCallback
{
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity$17(
        AudioPlayerActivity owner,
        AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfoLoaded(PlaylistInfo playlistInfo)
    {
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        owner.trackInfoTitle = item.title;
        if (playlistInfo != null)
        {
            owner.trackInfoArtist = playlistInfo.artist;
            owner.trackInfoAlbum = playlistInfo.album;
            owner.trackInfoYear = playlistInfo.year;
        }
        else
        {
            // Null info sets artist, album and year to empty strings, so values from an earlier
            // track do not carry over.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        AudioPlayerActivity.updateTrackInfoViews(owner);
        owner.showTrackInfo = true;
        AudioPlayerActivity.resetInfoDialog(owner);
        owner.showDialog(2);
    }
}
