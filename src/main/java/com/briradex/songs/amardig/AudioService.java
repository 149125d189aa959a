/*
 * Holds one playlist in a volatile static field, so a write from a worker thread is seen by any
 * later reader; getPlaylist returns null until either report method has run.
 */
package com.briradex.songs.amardig;

/**
 * Where PlaylistManager reports the playlists it loads and expands. It keeps the one it was last
 * told of.
 */
final class AudioService
{
    private static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
