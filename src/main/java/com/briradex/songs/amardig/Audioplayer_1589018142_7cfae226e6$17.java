/*
 * Callback run when playlist details arrive for one item: it closes dialog 3, hides the loading
 * indicator, fills the activity's track-info fields from the item and the details, then refreshes
 * the views and opens dialog 2.
 */
package com.briradex.songs.amardig;

final class Audioplayer_1589018142_7cfae226e6$17 implements InfoCallback {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1589018142_7cfae226e6$17(final AudioPlayerActivity owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfoLoaded(final PlaylistInfo playlistInfo) {
        this.owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (playlistInfo != null) {
            this.owner.trackInfoArtist = playlistInfo.artist;
            this.owner.trackInfoAlbum = playlistInfo.album;
            this.owner.trackInfoYear = playlistInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Comment is always cleared because the fetched details supply none.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        // The views are refreshed from the fields set above, so this call must come after every
        // assignment.
        AudioPlayerActivity.updateTrackInfoViews(this.owner);
        this.owner.showTrackInfo = true;
        // Here the dialog is reset after the views update, just before showDialog(2).
        AudioPlayerActivity.resetInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
