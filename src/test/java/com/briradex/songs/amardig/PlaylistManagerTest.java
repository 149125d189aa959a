/*
 * Exercises PlaylistManager without a host. Each test calls onHandleIntent directly on a built
 * instance and idles the main looper, so local broadcasts land in a list in order. The current
 * playlist is static and shared, so it is cleared before and after every test. Each handle call
 * empties the list first, so index 0 is always that call's first broadcast. Statuses are checked
 * twice: from the broadcast's extra and from getStatus on the context, and the two must agree.
 */
package com.briradex.songs.amardig;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * This is a file in the app's private files directory that the tests save to and load from.
     */
    private static final String FILENAME = "playlist.json";

    private Application context;
    private PlaylistManager service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        // This reset keeps a playlist left by another test from changing what a load or save sees.
        PlaylistManager.setCurrentPlaylist(null);
        context = RuntimeEnvironment.getApplication();
        // Only create runs, so onStartCommand never queues anything; handle feeds intents straight
        // to onHandleIntent on the test thread.
        service = Robolectric.buildService(PlaylistManager.class).create().get();

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        filter.addAction(PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver records every matching broadcast, in order of delivery.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        PlaylistManager.setCurrentPlaylist(null);
    }

    /** Hands the intent to the service as its worker thread would, and delivers the broadcasts. */
    private void handle(Intent intent)
    {
        broadcasts.clear();
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the list is empty until it
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String filename)
    {
        // An explicit intent for PlaylistManager; the filename may be null, which
        // saveNeedsCurrentPlaylistAndFilename relies on.
        return new Intent(action, null, context, PlaylistManager.class)
            .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expandIntent(boolean saveAfterExpanding)
    {
        // The four resource ids name parallel arrays. saveAfterExpanding decides whether a SAVED
        // broadcast follows the EXPANDED one.
        return intent(PlaylistManager.ACTION_EXPAND, FILENAME)
            .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
            .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
            .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
            .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
    }

    /** The playlist the player screen makes from its resources before expanding it. */
    private Playlist bundledPlaylist()
    {
        Resources r = context.getResources();
        return new Playlist(r.getString(R.string.playlist_id), r.getString(R.string.playlist_title));
    }

    /** Checks the broadcast's action and status, and that getStatus reads the same status back. */
    private void assertBroadcast(int index, String action, PlaylistStatus status)
    {
        Intent intent = broadcasts.get(index);
        assertEquals(action, intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(PlaylistManager.EXTRA_STATUS));
        // getStatus reads the status through the context, so a broadcast status that was never
        // stored fails here.
        assertEquals(status, PlaylistManager.getStatus(context));
    }

    private void assertBundledTracks(Playlist playlist)
    {
        Resources r = context.getResources();
        String[] files = r.getStringArray(R.array.track_files);
        String[] titles = r.getStringArray(R.array.track_titles);
        String[] descriptions = r.getStringArray(R.array.track_descriptions);
        String[] trackTypes = r.getStringArray(R.array.track_types);
        // The arrays are index-aligned: track i must come from entry i of each of the four.
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++)
        {
            AudioItem item = playlist.tracks.get(i);
            assertEquals(files[i], item.location);
            assertEquals(titles[i], item.title);
            assertEquals(descriptions[i], item.description);
            assertEquals(trackTypes[i], item.trackType);
        }
    }

    @Test
    public void firstLaunchLoadFindsNoFile()
    {
        // Nothing in this test has written the file, so the load reports NOT_FOUND with the
        // filename and sets no playlist.
        handle(PlaylistManager.createLoadIntent(context, FILENAME));

        assertEquals(1, broadcasts.size());
        assertBroadcast(0, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
        assertEquals(FILENAME, broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandSavesThenLoadReadsTheSavedPlaylist()
    {
        Playlist original = bundledPlaylist();
        // These fields are set so the save-then-load round trip can show they survive.
        original.description = "Bundled songs";
        original.category = "Music";
        original.author = "Amardig";
        original.artwork = "cover.png";
        PlaylistManager.setCurrentPlaylist(original);

        handle(expandIntent(true));

        // With saving on, the two broadcasts must come in the order EXPANDED, then SAVED.
        assertEquals(2, broadcasts.size());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(original.id, broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(context));
        assertBundledTracks(PlaylistManager.getCurrentPlaylist());
        // The manager and AudioService must hold the very same object, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        // Read from another context while the service is idle
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));

        // With the current playlist cleared, whatever the load yields must come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(context, FILENAME));

        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(context));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.getPlaylist());
        assertEquals(original.id, loaded.id);
        assertEquals(original.title, loaded.title);
        assertEquals(original.description, loaded.description);
        assertEquals(original.category, loaded.category);
        assertEquals(original.author, loaded.author);
        assertEquals(original.artwork, loaded.artwork);
        assertBundledTracks(loaded);
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception
    {
        PlaylistManager.setCurrentPlaylist(bundledPlaylist());
        // The saved playlist has no tracks; only the file's age matters here.
        handle(intent(PlaylistManager.ACTION_SAVE, FILENAME));
        // The file's age is taken from the wall clock
        Thread.sleep(10);

        // A max age of 1 ms against a file at least 10 ms old gives STALE, with no playlist
        // loaded.
        handle(intent(PlaylistManager.ACTION_LOAD, FILENAME)
            .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertBroadcast(0, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);

        // A max age of 0 accepts the same file
        handle(PlaylistManager.createLoadIntent(context, FILENAME));
        assertEquals(PlaylistManager.BROADCAST_PLAYLIST_LOADED, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(context));
    }

    @Test
    public void corruptFileIsNotLoaded() throws Exception
    {
        // The JSON is cut off inside the tracks array, so parsing cannot finish.
        try (OutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE))
        {
            out.write("{\"id\": \"songs\", \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }

        handle(PlaylistManager.createLoadIntent(context, FILENAME));

        // A parse failure is reported as ERROR_LOADING, and the current playlist stays null.
        assertBroadcast(0, PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Takes a CANCEL, as the host hands it to onStartCommand, once a load opens its file or an
     * expansion reads its track arrays.
     */
    public static class CancelledMidwayManager extends PlaylistManager
    {
        private void cancel()
        {
            // Start id 2 stands for a second command arriving while the first is in
            // onHandleIntent; the service passes itself as the context.
            onStartCommand(new Intent(ACTION_CANCEL, null, this, PlaylistManager.class), 0, 2);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException
        {
            // Cancelling before the stream is returned means the load is already cancelled when it
            // starts reading.
            cancel();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources()
        {
            final Resources base = super.getResources();
            // The wrapper shares the base's assets, metrics and configuration, so only
            // getStringArray behaves differently, and every array read sends another CANCEL.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    cancel();
                    return base.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringLoadOrExpansion()
    {
        Playlist original = bundledPlaylist();
        PlaylistManager.setCurrentPlaylist(original);
        // The file is saved first, so the cancelled load has a real file to open.
        handle(intent(PlaylistManager.ACTION_SAVE, FILENAME));
        // From here on, handle drives the subclass, whose file and resource reads cancel the work
        // in progress.
        service = Robolectric.buildService(CancelledMidwayManager.class).create().get();

        handle(PlaylistManager.createLoadIntent(context, FILENAME));
        assertBroadcast(0, PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);
        // A cancelled load leaves the previous current playlist in place.
        assertSame(original, PlaylistManager.getCurrentPlaylist());

        // The cancelled instance reports a later expansion as cancelled, and only that
        handle(expandIntent(false));
        // Exactly one broadcast: the cancelled expansion sends no EXPANDED.
        assertEquals(1, broadcasts.size());
        assertBroadcast(0, PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);

        // A fresh instance, cancelled while the track arrays are read
        service = Robolectric.buildService(CancelledMidwayManager.class).create().get();
        handle(expandIntent(false));
        assertEquals(1, broadcasts.size());
        assertBroadcast(0, PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        // The error broadcast carries the id of the playlist that was being expanded.
        assertEquals(original.id, broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSame(original, PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveNeedsCurrentPlaylistAndFilename()
    {
        // setUp cleared the current playlist, so the save fails with ERROR_SAVING and writes no
        // file.
        handle(intent(PlaylistManager.ACTION_SAVE, FILENAME));
        assertBroadcast(0, PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
        assertFalse(context.getFileStreamPath(FILENAME).exists());

        PlaylistManager.setCurrentPlaylist(bundledPlaylist());
        // A playlist alone is not enough; a null filename also gives ERROR_SAVING.
        handle(intent(PlaylistManager.ACTION_SAVE, null));
        assertBroadcast(0, PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    }
}
