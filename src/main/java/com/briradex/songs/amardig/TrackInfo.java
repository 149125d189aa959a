/*
 * Parses the ID3v1 tag in a file's last bytes into artist, album and year strings. fromTail is the
 * only way to make one, so a TrackInfo without a tag always has three empty strings.
 */
package com.briradex.songs.amardig;

import java.nio.charset.StandardCharsets;

/**
 * What a track's ID3v1 tag, the last 128 bytes of its file, tells. A track without the tag gives
 * a TrackInfo whose hasTag is false.
 */
final class TrackInfo
{
    static final int TAG_SIZE = 128;

    final boolean hasTag;
    final String artist;
    final String album;
    final String year;

    private TrackInfo(boolean hasTag, String artist, String album, String year)
    {
        this.hasTag = hasTag;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * tail holds the last bytes of the file, at most TAG_SIZE of them. The tag starts with "TAG",
     * then title (30 bytes), artist (30), album (30) and year (4).
     */
    static TrackInfo fromTail(byte[] tail)
    {
        // A tail shorter than 128 bytes, as from a 100-byte file, or one that doesn't start with
        // TAG gives no tag.
        if (tail.length < TAG_SIZE || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G')
        {
            return new TrackInfo(false, "", "", "");
        }
        // Offsets follow the layout: 3 bytes of TAG plus 30 of title puts artist at 33, album at
        // 63 and year at 93 to 96; the title is not read.
        return new TrackInfo(true, field(tail, 33, 30), field(tail, 63, 30), field(tail, 93, 4));
    }

    private static String field(byte[] tag, int offset, int length)
    {
        int end = offset;
        // A field ends at its first zero byte or at its fixed length, and trim removes space
        // padding; ISO-8859-1 turns each byte into one char.
        while (end < offset + length && tag[end] != 0)
        {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
