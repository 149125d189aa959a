package com.briradex.songs.amardig;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be loaded.
 */
final class Audioplayer_1589018910_6306f76bf6$19 implements Runnable
{
    Audioplayer_1589018910_6306f76bf6$19(AudioPlayerActivity player)
    {
        this.owner = player;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message appears. The player serves as the Toast context.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final AudioPlayerActivity owner;
}
