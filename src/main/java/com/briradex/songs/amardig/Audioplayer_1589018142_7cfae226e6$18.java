package com.briradex.songs.amardig;

/**
 * Shows dialog 2 with only the item's title and location, blanking every other field.
 */
final class Audioplayer_1589018142_7cfae226e6$18 implements Runnable {
    final AudioPlayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1589018142_7cfae226e6$18(final AudioPlayerActivity this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 instead of hiding it, so it is rebuilt next time.
        this.this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this.this$0);
        AudioPlayerActivity.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoLocation = this.val$item.location;
        AudioPlayerActivity.access$5100(this.this$0);
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
