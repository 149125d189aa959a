/*
 * Runnable fallback used when no details are fetched: it closes dialog 3 and hides the loading
 * indicator before filling the fields.
 */
package com.briradex.songs.amardig;

/**
 * Shows dialog 2 with only the item's title and location, blanking every other field.
 */
final class Audioplayer_1589018142_7cfae226e6$18 implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    Audioplayer_1589018142_7cfae226e6$18(final AudioPlayerActivity owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioPlayerActivity.hideLoadingIndicator(this.owner);
        // Unlike the details callback, the dialog is reset before the fields are assigned and
        // before the views update.
        AudioPlayerActivity.resetInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        // Views refresh only after every field is set, so the blanks replace any earlier item's
        // values.
        AudioPlayerActivity.updateTrackInfoViews(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
