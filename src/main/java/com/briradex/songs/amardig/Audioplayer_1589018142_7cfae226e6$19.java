/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.briradex.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1589018142_7cfae226e6$19 implements Runnable {
    final AudioPlayerActivity owner;

    Audioplayer_1589018142_7cfae226e6$19(final AudioPlayerActivity owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The owner activity serves as the toast's context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
