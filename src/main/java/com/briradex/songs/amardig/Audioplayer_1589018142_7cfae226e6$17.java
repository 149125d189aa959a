package com.briradex.songs.amardig;

/**
 * Fills the track fields from the fetched details for one item, then shows dialog 2.
 */
final class Audioplayer_1589018142_7cfae226e6$17 implements InfoCallback {
    final AudioPlayerActivity this$0;
    final AudioItem item;

    Audioplayer_1589018142_7cfae226e6$17(final AudioPlayerActivity this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfoLoaded(final PlaylistInfo playlistInfo) {
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (playlistInfo != null) {
            this.this$0.trackInfoArtist = playlistInfo.artist;
            this.this$0.trackInfoAlbum = playlistInfo.album;
            this.this$0.trackInfoYear = playlistInfo.year;
        }
        else {
            // Blank values replace any values left from a previous track when no details came
            // back.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Comment is always cleared because the fetched details supply none.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.item.location;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        AudioPlayerActivity.access$5500(this.this$0);
        // The dialog is shown only after every field is assigned, so it shows this item's values.
        this.this$0.showDialog(2);
    }
}
