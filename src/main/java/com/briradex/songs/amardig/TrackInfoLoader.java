/*
 * Reads a track's last 128 bytes over HTTP on a thread of its own and turns them into a TrackInfo
 * for a listener. run asks for a suffix range, reads whatever body comes back and keeps only its
 * end, so a 128-byte partial answer and a whole file give the same tail. Both listener calls are
 * made on this worker thread, and onTrackInfoLoaded always comes last, with null on any failure.
 */
package com.briradex.songs.amardig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches a track's ID3v1 tag, the last 128 bytes of its file, on a worker thread. It asks for that
 * range alone, and keeps the end of the whole body where the server ignores the range.
 */
final class TrackInfoLoader extends Thread
{
    /**
     * Hears the outcome. On a failure onTrackMessage comes first, with the location and -1 when
     * the track can't be reached or -3 when the server answers with an error, then
     * onTrackInfoLoaded(null).
     */
    interface DownloadListener
    {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onTrackMessage(String message, int code);
    }

    private final String location;
    private final DownloadListener listener;

    TrackInfoLoader(String location, DownloadListener listener)
    {
        super("TrackInfoLoader");
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        TrackInfo trackInfo = null;
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
            try
            {
                // bytes=-128 asks for the final 128 bytes of the resource, whatever its length.
                connection.setRequestProperty("Range", "bytes=-" + TrackInfo.TAG_SIZE);
                // Any status of 400 or more, such as 404, is reported as a server error; a lower
                // status, such as 200 or 206, is read.
                if (connection.getResponseCode() >= 400)
                {
                    listener.onTrackMessage(location, -3);
                }
                else
                {
                    trackInfo = TrackInfo.fromTail(readTail(connection.getInputStream()));
                }
            }
            finally
            {
                // disconnect runs on every path, exceptions included.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // An unreachable host, a malformed URL and a broken read all end here and are reported
            // the same way.
            listener.onTrackMessage(location, -1);
        }
        listener.onTrackInfoLoaded(trackInfo);
    }

    private static byte[] readTail(InputStream in) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; )
        {
            body.write(buffer, 0, read);
        }
        byte[] bytes = body.toByteArray();
        // For example, a 5000-byte body keeps bytes 4872 to 4999, and a 128-byte ranged answer is
        // kept whole; a 60-byte file keeps all 60, which fromTail then rejects.
        return Arrays.copyOfRange(bytes, Math.max(0, bytes.length - TrackInfo.TAG_SIZE), bytes.length);
    }
}
