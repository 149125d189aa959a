/*
 * Starts AudioPlayerActivity as the launcher would and prints the titles shown in its track grid.
 */
package com.briradex.songs.amardig;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, as the launcher does it: opens AudioPlayerActivity, plays the
 * host's part for the services that it starts and binds, and prints the track titles that the grid
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        // The binder has to be registered before setup, or the activity's bind would find nothing.
        Host.bind(AudioCacheService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, launch).setup().get();
        // This runs the services the activity started and delivers their broadcasts, which fill
        // the grid.
        Host.runStartedServices();

        RecyclerView grid = activity.findViewById(R.id.tracks);
        System.out.println(activity.getString(R.string.app_name) + ": " + grid.getChildCount() + " tracks");
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            // Each child of the grid is assumed to be a TextView showing one title.
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
