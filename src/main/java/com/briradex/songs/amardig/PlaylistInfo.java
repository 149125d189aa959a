/*
 * Holds the artist, album and year shown for a track, as three final strings the constructor sets.
 */
package com.briradex.songs.amardig;

/**
 * The artist, album and year that the track info dialog shows for a track.
 */
final class PlaylistInfo
{
    final String artist;
    final String album;
    final String year;

    PlaylistInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
