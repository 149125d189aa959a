/*
 * Static helper that keeps the application context from init and asks the connectivity service
 * about the current network; init must run before isOnline, because context is set nowhere else
 * and is null until then.
 */
package com.briradex.songs.amardig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. The app hands over its context once at start (init),
 * and AudioCacheMap finds its directory through the same context.
 */
public class ConnectivityUtils {
    static Context context;

    // init(context)
    //     Keep the application's context; called once when the app starts.
    public static void init(Context context) {
        ConnectivityUtils.context = context.getApplicationContext();
    }

    // isOnline()
    //     Return true if the active network is connected.
    public static boolean isOnline() {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives a null info, which counts as offline.
        return info != null && info.isConnected();
    }
}
