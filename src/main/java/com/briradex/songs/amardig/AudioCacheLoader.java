/*
 * Turns one start request into one load on the worker thread: it builds an empty map at the
 * service's default capacity with no delete listener, fills it from the file, and hands it to
 * AudioCacheService only once reading has finished. Requests run one at a time in arrival order.
 * Each non-null request ends in one local broadcast whose action is BROADCAST_ followed by the
 * result word.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the cache saved in the app's private file FILENAME into a new
 * AudioCacheMap, registers it under FILENAME (AudioCacheService.registerCache), and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_ = "com.briradex.songs.amardig.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // A truncated file makes a read throw EOFException, which is an IOException, so the
            // partly filled map is dropped and the result is ERROR.
            map.load(this, filename);
            // Registered only once complete, so the service never sees a half-read map.
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent(BROADCAST_ + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
