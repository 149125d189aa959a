package com.briradex.songs.amardig;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final AudioPlayerActivity owner;

    AudioPlayerActivity$19(AudioPlayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
