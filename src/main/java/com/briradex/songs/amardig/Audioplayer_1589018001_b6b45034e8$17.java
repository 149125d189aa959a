package com.briradex.songs.amardig;

/**
 * Fills in the track info dialog once the info has been retrieved.
 */
final class Audioplayer_1589018001_b6b45034e8$17 implements InfoCallback {
    final AudioPlayerActivity owner;

    final AudioItem item;

    /**
     * @param audioPlayer - Owning player.
     * @param audioItem - Current AudioItem.
     */
    Audioplayer_1589018001_b6b45034e8$17(AudioPlayerActivity audioPlayer,
            AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    /**
     * Show the info dialog; info fields stay empty if playlistInfo is null.
     */
    @Override
    public void onPlaylistInfoLoaded(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed and the loading indicator hidden before dialog 2 is shown.
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        // Title and path come from the item, so they are filled even when playlistInfo is null.
        owner.trackInfoTitle = item.title;
        if (playlistInfo != null) {
            owner.trackInfoArtist = playlistInfo.artist;
            owner.trackInfoAlbum = playlistInfo.album;
            owner.trackInfoYear = playlistInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoLocation = item.location;
        AudioPlayerActivity.updateTrackInfoViews(owner);
        // showTrackInfo is set only after the views are updated. Dialog 2 is shown last.
        owner.showTrackInfo = true;
        AudioPlayerActivity.resetInfoDialog(owner);
        owner.showDialog(2);
    }
}
