/*
 * Applies one finished download to a cache that may not be loaded. It takes the map registered
 * under the file name, or else reads a private copy from the file, sets the item's path,
 * completion and status, and writes the file back. Requests run in order on the worker thread,
 * after each start has put the service in the foreground.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a download finished for a cache other than the current one:
 * SET_DOWNLOADED marks KEY complete and DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME (the
 * registered map, or else the one in its file), saves that cache's file, and broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, the autoplay ones). It is started as a foreground
 * service, so it goes to the foreground for each request.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED =
        "com.briradex.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_ = "com.briradex.songs.amardig.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_ = "com.briradex.songs.amardig.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_ + "AUDIO_CACHE_FILENAME");
        String key      = intent.getStringExtra(EXTRA_ + "KEY");
        String path     = intent.getStringExtra(EXTRA_ + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map read here is never registered, so only the saved file keeps these changes; it
            // has no status listener, and the DOWNLOADED status is dropped with it.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: the cache starts empty.
                }
            }
            // setPath on a new key creates the item, which may evict the map's least recently used
            // item and delete its file.
            map.setPath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file holds no status, so a later load of this cache does not see DOWNLOADED;
            // only the path, size and completion flag are kept.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // A read error other than a missing file, or any write error, ends as ERROR; the
            // broadcast below is sent in either case.
            e.printStackTrace();
        }
        Intent resultIntent = new Intent(BROADCAST_ + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
