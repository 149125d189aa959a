/*
 * Writes to disk a map that AudioCacheService has registered. Each start first puts the service in
 * the foreground with the shared saving notification and then queues the request for the worker
 * thread. The worker saves the map under its lock and reports by local broadcast, carrying the
 * request's extras. A file name with no registered map yields ERROR without touching any file.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the map registered under FILENAME (AudioCacheService.registerCache)
 * to the app's private file FILENAME, and broadcasts SAVED or ERROR with FILENAME. It is started
 * as a foreground service, so it goes to the foreground for each request.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_ = "com.briradex.songs.amardig.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // savingNotification(context)
    //     The foreground notification of the saver and the updater. The "audio_cache" channel is
    //     created by AudioCacheService, which starts them.
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.saving_audio_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request is queued, so the service
        // stays in the foreground while requests wait. The IntentService stops itself once its
        // queue is empty, which also ends the foreground state.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock, so setter calls on the map from other threads wait
                // until the file is written.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent(BROADCAST_ + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
