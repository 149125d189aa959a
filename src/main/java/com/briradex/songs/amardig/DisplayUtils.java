/*
 * Static, non-instantiable queries on the screen's size class and its narrower pixel dimension,
 * both read from the given context's resources.
 */
package com.briradex.songs.amardig;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know of the screen.
 */
final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    static boolean isLargeScreen(Context context)
    {
        int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Anything at or above the large bucket counts, so extra-large screens return true too.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels as it stands upright, whichever way it is turned now.
     */
    static int getScreenWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1920×1080 display returns 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
