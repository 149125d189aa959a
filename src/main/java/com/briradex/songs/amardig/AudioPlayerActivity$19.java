/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.briradex.songs.amardig;

import android.widget.Toast;

final class AudioPlayerActivity$19
implements Runnable
{
    final AudioPlayerActivity owner;

    AudioPlayerActivity$19(AudioPlayerActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
