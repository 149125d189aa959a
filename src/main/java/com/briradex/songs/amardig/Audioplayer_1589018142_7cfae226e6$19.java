package com.briradex.songs.amardig;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1589018142_7cfae226e6$19 implements Runnable {
    final AudioPlayerActivity this$0;

    Audioplayer_1589018142_7cfae226e6$19(final AudioPlayerActivity this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
