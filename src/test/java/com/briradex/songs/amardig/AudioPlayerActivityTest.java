/*
 * Launches AudioPlayerActivity under Robolectric with the cache service bound, then checks the
 * track grid, the info dialog fed by TrackInfoLoader, its failure toast, downloading from the
 * dialog and the grid's column count. launch binds the cache, takes the activity through setup and
 * runs the services that started. Track info arrives on a worker thread, so waitFor idles the main
 * looper until a condition holds. The current playlist is cleared after each test, so the next
 * launch starts over.
 */
package com.briradex.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest
{
    /**
     * Titles in grid order; grid child i is expected at files[i].
     */
    private static final List<String> BUNDLED_TITLES =
        Arrays.asList("Morning Light", "River Song", "Evening Walk", "Untitled");

    private AudioCacheService cache;
    private final String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_files);

    @After
    public void forgetPlaylist()
    {
        // Clearing the current playlist makes the next launch build or read it again instead of
        // reusing it.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private AudioPlayerActivity launch()
    {
        // Bound first, and kept in cache for the tests' checks.
        cache = Host.bind(AudioCacheService.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, resume and visible.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        // Runs any services the launch queued, so their work is done before the checks.
        Host.runStartedServices();
        return activity;
    }

    private static RecyclerView grid(AudioPlayerActivity activity)
    {
        return activity.findViewById(R.id.tracks);
    }

    private static List<String> titles(AudioPlayerActivity activity)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++)
        {
            // Each grid child is a TextView showing one track title.
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Delivers the main thread's messages until the condition holds: the track info loads on a
     * worker thread of its own.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchExpandsTheBundledTracksAndALaterOneLoadsThem()
    {
        assertEquals(BUNDLED_TITLES, titles(launch()));
        // A first launch with no saved file expands the bundled tracks and saves them, ending
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(BUNDLED_TITLES, titles(launch()));
        // With the file saved, the next launch reads it and ends FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void tappingATaggedTrackShowsLoadingThenItsInfo() throws InterruptedException
    {
        final AudioPlayerActivity activity = launch();
        grid(activity).getChildAt(0).performClick();
        // A progress dialog shows while the tag is fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        waitFor(() -> activity.showTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // The info dialog's title is the track title, and its lines come from the tag.
        assertEquals("Morning Light", shadowOf(dialog).getTitle().toString());
        assertEquals("Artist: The Placeholders", text(dialog, R.id.info_artist));
        assertEquals("Album: Stand-in Songs", text(dialog, R.id.info_album));
        assertEquals("Year: 2019", text(dialog, R.id.info_year));
        assertEquals("Location: " + files[0], text(dialog, R.id.info_location));
    }

    @Test
    public void anUntaggedTrackShowsItsTitleAndLocationOnly() throws InterruptedException
    {
        final AudioPlayerActivity activity = launch();
        grid(activity).getChildAt(3).performClick();

        waitFor(() -> activity.showTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Untitled", shadowOf(dialog).getTitle().toString());
        // With no tag, the artist and year lines keep only their labels.
        assertEquals("Artist: ", text(dialog, R.id.info_artist));
        assertEquals("Year: ", text(dialog, R.id.info_year));
        assertEquals("Location: " + files[3], text(dialog, R.id.info_location));
    }

    @Test
    public void aTrackWhoseInfoCantBeHadShowsTheToast() throws InterruptedException
    {
        final AudioPlayerActivity activity = launch();
        // A refused connection and a 404 cover the loader's two failure paths.
        String unreachable = "http://localhost:1/gone.mp3";
        String missing = files[0].replace("morning.mp3", "missing.mp3");
        for (String location : Arrays.asList(unreachable, missing))
        {
            ShadowToast.reset();
            activity.requestTrackInfo(new AudioItem("Gone", location, "", "audio"));
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // A failure keeps the failed location, hides the loading view and shows no dialog.
            assertEquals(location, activity.trackInfoError);
            assertFalse(activity.showTrackInfo);
            assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        }

        // A failure does not block the next request.
        grid(activity).getChildAt(0).performClick();
        waitFor(() -> activity.showTrackInfo);
        assertEquals("Artist: The Placeholders", text(ShadowDialog.getLatestDialog(), R.id.info_artist));
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void downloadingFromTheInfoDialogPutsTheTrackInTheCache() throws InterruptedException
    {
        final AudioPlayerActivity activity = launch();
        grid(activity).getChildAt(1).performClick();
        waitFor(() -> activity.showTrackInfo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button queues a download, run here.
        Host.runStartedServices();

        assertEquals(activity.getString(R.string.track_downloaded, files[1]), ShadowToast.getTextOfLatestToast());
        assertTrue(cache.isCached(files[1]));
        // More than 128 bytes cached shows the whole file was stored, not just the tag's range.
        assertTrue(new File(cache.getItemPath(files[1])).length() > TrackInfo.TAG_SIZE);
    }

    @Test
    public void aVariantHelperDoesWhatItsCanonicalTwinDoes()
    {
        AudioPlayerActivity activity = launch();
        // Calling onPlaylistInfoLoaded directly, with no loader thread, shows the dialog at once,
        // so no waiting is needed.
        new Audioplayer_1589018238_f92956463d$17(activity, new AudioItem("River Song", files[1], "", "audio"))
            .onPlaylistInfoLoaded(new PlaylistInfo("Quiet Fixture", "Test Tones", "2020"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(activity.showTrackInfo && dialog.isShowing());
        assertEquals("River Song", shadowOf(dialog).getTitle().toString());
        assertEquals("Year: 2020", text(dialog, R.id.info_year));
        assertEquals("Location: " + files[1], text(dialog, R.id.info_location));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLargeScreenTurnedSidewaysGivesTheGridMoreColumns()
    {
        // 1280 pixels wide, 800 upright: two columns of 400 are the target, and three fit best
        RecyclerView grid = grid(launch());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Attached again, the grid aims at the same target
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-land")
    public void aNormalScreenKeepsTheColumnCount()
    {
        // On a normal screen turned sideways, the grid keeps two columns.
        assertEquals(2, ((GridLayoutManager) grid(launch()).getLayoutManager()).getSpanCount());
    }
}
