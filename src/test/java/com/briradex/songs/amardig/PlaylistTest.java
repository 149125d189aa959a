/*
 * Checks that Playlist.PlaylistLoader stops a load once its state turns CANCELLED mid-read. It
 * saves a one-track playlist, then loads it through a context whose stream sets that state on
 * every read. It expects the load to end cancelled rather than failed, with no playlist.
 */
package com.briradex.songs.amardig;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final String FILENAME = "playlist.json";

    @Test
    public void loadMarkedCancelledWhileReadingStops() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("songs", "Songs");
        playlist.tracks.add(new AudioItem("Morning Light", "morning.mp3", "Opening track", "audio"));
        // A loader built around the playlist writes the file that the cancelled load reads.
        new Playlist.PlaylistLoader(playlist).save(context, FILENAME);

        // It is final so the anonymous stream class below can reach it.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Marks the loader cancelled, as PlaylistManager.onStartCommand does, once reading has begun
        Context cancelling = new ContextWrapper(context)
        {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException
            {
                return new FileInputStream(getFileStreamPath(name))
                {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException
                    {
                        // The state changes before any bytes are handed back, so the loader sees
                        // CANCELLED during the read.
                        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                        return super.read(b, off, len);
                    }
                };
            }
        };
        loader.load(cancelling, FILENAME);

        assertTrue(loader.isCancelled());
        assertFalse(loader.hasFailed());
        // A cancelled loader yields no playlist, even though the file is intact.
        assertNull(loader.getPlaylist(context));
    }
}
