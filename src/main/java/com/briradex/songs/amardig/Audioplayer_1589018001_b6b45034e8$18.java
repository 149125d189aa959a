/*
 * Replaces dialog 3 and the loading indicator with dialog 2, filling in only the item's title and
 * location and setting artist, album, year and comment to empty strings.
 */
package com.briradex.songs.amardig;

/**
 * Shows the track info dialog with empty info fields.
 */
final class Audioplayer_1589018001_b6b45034e8$18 implements Runnable {
    final AudioPlayerActivity owner;

    final AudioItem item;

    /**
     * @param audioPlayer - Owning player.
     * @param audioItem - Current AudioItem.
     */
    Audioplayer_1589018001_b6b45034e8$18(AudioPlayerActivity audioPlayer,
            AudioItem audioItem) {
        owner = audioPlayer;
        item = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(owner);
        // The dialog is reset here, before the fields are filled, whereas the playlist-info
        // callback resets it after the views are updated.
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
