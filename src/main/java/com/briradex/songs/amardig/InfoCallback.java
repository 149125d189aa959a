/*
 * Single-method callback that delivers a track's PlaylistInfo, or null.
 */
package com.briradex.songs.amardig;

/**
 * Receives the info found for a track; null when there is none.
 */
interface InfoCallback
{
    void onPlaylistInfoLoaded(PlaylistInfo playlistInfo);
}
