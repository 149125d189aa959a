/*
 * Holds four strings that never change: AudioPlayerActivity shows the title in the track grid and
 * passes the location to TrackInfoLoader when the track is tapped.
 */
package com.briradex.songs.amardig;

/**
 * One track of a playlist: its title, the address of its file, and the description and track type
 * it was expanded with.
 */
final class AudioItem
{
    final String title;
    final String location;
    final String description;
    final String trackType;

    AudioItem(String title, String location, String description, String trackType)
    {
        this.title = title;
        this.location = location;
        this.description = description;
        this.trackType = trackType;
    }
}
