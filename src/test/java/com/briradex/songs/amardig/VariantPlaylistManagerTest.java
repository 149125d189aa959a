/*
 * Drives the variant service the way the app would: startService only queues each intent, and
 * Host.runStartedServices runs it. One intent expands the bundled arrays and saves them to the
 * file "variant". A second load intent reads that file back. The test checks the stored status,
 * the track count and one track's fields. The variant's last playlist is static, so it is cleared
 * after the test.
 */
package com.briradex.songs.amardig;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A variant playlist service, as another screen had it, loads and expands through the same classes
 * as PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class VariantPlaylistManagerTest
{
    /**
     * The extra keys are written out here as this prefix plus a name such as FILENAME.
     */
    private static final String EXTRA = "com.briradex.songs.amardig.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void forgetPlaylist()
    {
        Audioplayer_1589018331_7aa82a93aa_PlaylistManager.setLastPlaylist(null);
    }

    @Test
    public void expandsSavesAndLoadsTheBundledTracks()
    {
        // A playlist with the bundled id and title is set first, as PlaylistManagerTest does
        // before an expansion.
        Audioplayer_1589018331_7aa82a93aa_PlaylistManager.setLastPlaylist(
            new Playlist(context.getString(R.string.playlist_id), context.getString(R.string.playlist_title)));
        context.startService(new Intent(Audioplayer_1589018331_7aa82a93aa_PlaylistManager.getActionPrefix() + "action.EXPAND",
            null, context, Audioplayer_1589018331_7aa82a93aa_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
            .putExtra(EXTRA + "FILENAME", "variant")
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        Host.runStartedServices();
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589018331_7aa82a93aa_PlaylistManager.readStatus(context));
        String[] files = context.getResources().getStringArray(R.array.track_files);
        // The expanded playlist must also reach AudioService, with one track per entry in
        // track_files.
        assertEquals(files.length, AudioService.getPlaylist().tracks.size());

        // With the last playlist cleared, the load must rebuild it from the file "variant".
        Audioplayer_1589018331_7aa82a93aa_PlaylistManager.setLastPlaylist(null);
        context.startService(Audioplayer_1589018331_7aa82a93aa_PlaylistManager.newLoadIntent(context, "variant"));
        Host.runStartedServices();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589018331_7aa82a93aa_PlaylistManager.readStatus(context));
        Playlist loaded = Audioplayer_1589018331_7aa82a93aa_PlaylistManager.getLastPlaylist();
        assertEquals(files.length, loaded.tracks.size());
        // Index 2 needs at least three bundled tracks; the title check also requires the third
        // entry of track_titles to be "Evening Walk".
        assertEquals(files[2], loaded.tracks.get(2).location);
        assertEquals("Evening Walk", loaded.tracks.get(2).title);
    }
}
