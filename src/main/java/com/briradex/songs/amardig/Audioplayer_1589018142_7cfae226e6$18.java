package com.briradex.songs.amardig;

/**
 * Shows dialog 2 with only the item's title and description, blanking every other field.
 */
final class Audioplayer_1589018142_7cfae226e6$18 implements Runnable {
    final Audioplayer_1589018142_7cfae226e6 this$0;
    final AudioItem val$item;

    Audioplayer_1589018142_7cfae226e6$18(final Audioplayer_1589018142_7cfae226e6 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3 instead of hiding it, so it is rebuilt next time.
        this.this$0.removeDialog(3);
        Audioplayer_1589018142_7cfae226e6.access$5300(this.this$0);
        Audioplayer_1589018142_7cfae226e6.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackGenre = "";
        this.this$0.trackDescription = this.val$item.description;
        Audioplayer_1589018142_7cfae226e6.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
