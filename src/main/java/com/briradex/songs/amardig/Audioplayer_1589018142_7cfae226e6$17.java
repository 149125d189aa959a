package com.briradex.songs.amardig;

/**
 * Fills the track fields from the fetched details for one item, then shows dialog 2.
 */
final class Audioplayer_1589018142_7cfae226e6$17 implements InfoCallback {
    final Audioplayer_1589018142_7cfae226e6 this$0;
    final AudioItem item;

    Audioplayer_1589018142_7cfae226e6$17(final Audioplayer_1589018142_7cfae226e6 this$0, final AudioItem item) {
        super();
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final PlaylistInfo playlistInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1589018142_7cfae226e6.access$5300(this.this$0);
        this.this$0.trackTitle = this.item.title;
        if (playlistInfo != null) {
            this.this$0.trackArtist = playlistInfo.artist;
            this.this$0.trackAlbum = playlistInfo.album;
            this.this$0.trackYear = playlistInfo.year;
        }
        else {
            // Blank values replace any values left from a previous track when no details came
            // back.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Genre is always cleared because the fetched details supply none.
        this.this$0.trackGenre = "";
        this.this$0.trackDescription = this.item.description;
        Audioplayer_1589018142_7cfae226e6.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1589018142_7cfae226e6.access$5500(this.this$0);
        // The dialog is shown only after every field is assigned, so it shows this item's values.
        this.this$0.showDialog(2);
    }
}
