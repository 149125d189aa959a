package com.briradex.songs.amardig;

import android.widget.Toast;

/**
 * Shows an error message when track info could not be retrieved.
 */
final class Audioplayer_1589018001_b6b45034e8$19 implements Runnable {
    final AudioPlayerActivity owner;

    Audioplayer_1589018001_b6b45034e8$19(AudioPlayerActivity audioPlayer) {
        owner = audioPlayer;
    }

    @Override
    public void run() {
        // Only dialog 3 is removed. The info fields and showTrackInfo are left as they were.
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
