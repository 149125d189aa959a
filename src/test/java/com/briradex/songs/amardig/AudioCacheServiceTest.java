/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts and binds the service,
 * calls the AudioCache it hands back or sends it action intents, then runs the queued services
 * through Host. It then checks the broadcasts, cache items and files that result. A receiver
 * registered in setUp records every cache and progress broadcast in order, and last and names read
 * that record. The cache registry outlives a service, so tearDown clears the names the tests use.
 */
package com.briradex.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

/**
 * The audio cache jobs, driven through AudioCacheService as the player screen joins it (started
 * with START, then bound), against the stand-in track server. Host runs the services it
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are this prefix plus a suffix, as in ACTION_ + "START".
     */
    private static final String ACTION_ = "com.briradex.songs.amardig.AudioCache.action.";
    private static final String EXTRA_ = "com.briradex.songs.amardig.extra.";

    private Application app;
    private String[] tracks;
    private ServiceController<AudioCacheService> controller;
    private AudioCache cache;
    /**
     * Every matching broadcast, in arrival order; each test gets a new instance, so each starts
     * with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the app does at its start
        ConnectivityUtils.init(app);
        // DeleteFileTask deletes at once; its result still comes back on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Track URIs from the app's resources, used here at indexes 0 to 3.
        tracks = app.getResources().getStringArray(R.array.track_files);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.briradex.songs.amardig.AudioCache.broadcast." + name);
        }
        filter.addAction("com.briradex.songs.amardig.FileDownloader.broadcast.PROGRESS");
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts, so broadcasts sent during its start are recorded
        // too.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The registry is static: forget this test's caches.
        for (String name : new String[] {"songs", "other", "old"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    // Start the service and bind to it, as the player screen does.
    private void startService() {
        // create followed by startCommand, with flags 0 and start id 1, delivers START to
        // onStartCommand as a real start would.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_ + "START"))
            .create().startCommand(0, 1);
        // Calling onBind directly yields the ServiceBinder, whose service is cast to AudioCache;
        // cache is replaced each time the service is started again.
        cache = (AudioCache) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    private void send(Intent intent) {
        // Delivers the intent to the same running instance, with start id 2 every time.
        controller.withIntent(intent).startCommand(0, 2);
    }

    // The last recorded broadcast of the given name, or null.
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matching on the leading dot keeps LOADED from matching DOWNLOADED, and the loop
            // keeps the latest match.
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The text after the last dot, so an action ending in broadcast.PROGRESS gives
            // PROGRESS.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private <S extends Service> S ran(List<Service> services, Class<S> cls) {
        // Returns the first service of the class among those Host ran and fails the test if there
        // is none, so calling it also asserts that the service ran.
        for (Service service : services) {
            if (cls.isInstance(service)) {
                return cls.cast(service);
            }
        }
        throw new AssertionError(cls + " did not run");
    }

    @Test
    public void downloadCachesTheTrackUnderTheForegroundNotification() {
        // The foreground notification is up before any queued service runs;
        // Host.runStartedServices runs them after.
        assertTrue(cache.download(tracks[0]));
        ShadowService shadow = shadowOf(controller.get());
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertEquals("audio_cache", shadow.getLastForegroundNotification().getChannelId());
        Host.runStartedServices();

        // The service's DOWNLOADING relays the downloader's, so it may arrive after PROGRESS.
        List<String> names = names();
        assertTrue(names.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS")));
        // DOWNLOADED must be the very last broadcast, after every progress report.
        assertEquals("DOWNLOADED", names.get(names.size() - 1));
        File file = new File(last("DOWNLOADED").getStringExtra(EXTRA_ + "TO_PATH"));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        // The reported total equals the bytes on disk, so the whole file arrived.
        assertEquals(file.length(), last("PROGRESS").getLongExtra(EXTRA_ + "TOTAL_BYTES", 0));
        assertTrue(file.length() > 0);
        assertTrue(cache.getItem(tracks[0]).complete);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(tracks[0]).status);
        // Foreground ends once no download is left.
        assertTrue(shadow.isForegroundStopped());

        // Asked again, it is answered at once from the cache.
        assertTrue(cache.download(tracks[0]));
        // A cached track starts no service, and its ALREADY_IN_CACHE broadcast is posted to the
        // main looper, hence the idle.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA_ + "TO_PATH"));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void offlineNothingIsQueued() {
        ConnectivityManager manager =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one means no connection.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.DISCONNECTED));
        // Offline, download returns false, the item stays READY and the service never goes
        // foreground.
        assertFalse(cache.download(tracks[0]));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, cache.getItem(tracks[0]).status);
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        cache.download(tracks[1]);
        cache.cancelDownload(tracks[1]);
        // Started intents come back in the order they were sent: the download, then the cancel.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the downloader while the download is still in its queue.
        Host.run(cancel, download);

        // A cancelled item keeps its path but has no file, and no DOWNLOADED is sent.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(tracks[1]).status);
        assertFalse(new File(cache.getItem(tracks[1]).path).exists());
        assertNull(last("DOWNLOADED"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void unacceptableTypeOrMissingFileEndsInError() {
        // The server's directory listing is text/html.
        String server = tracks[0].substring(0, tracks[0].lastIndexOf('/') + 1);
        // Cutting after the last slash leaves the directory the tracks are served from.
        cache.download(server);
        Host.runStartedServices();
        // An unaccepted content type is named in ERROR_MESSAGE, and the partial file is removed.
        assertTrue(last("ERROR").getStringExtra(EXTRA_ + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(server).status);
        assertFalse(new File(cache.getItem(server).path).exists());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        cache.download(server + "missing.mp3");
        Host.runStartedServices();
        // A missing file gives an error naming the 404 status and leaves the item incomplete.
        assertTrue(last("ERROR").getStringExtra(EXTRA_ + "ERROR_MESSAGE").contains("404"));
        assertFalse(cache.getItem(server + "missing.mp3").complete);
    }

    @Test
    public void deletingRemovesTheFile() {
        cache.download(tracks[2]);
        Host.runStartedServices();
        String path = cache.getItem(tracks[2]).path;

        // DELETE with FROM_URI removes the downloaded file; the delete task's result arrives on
        // the main looper.
        send(new Intent(ACTION_ + "DELETE").putExtra(EXTRA_ + "FROM_URI", tracks[2]));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(EXTRA_ + "TO_PATH"));
        assertFalse(cache.getItem(tracks[2]).complete);
        // After deletion the item is READY and incomplete again, and DELETED reports the old path.
        assertEquals(CacheItem.Status.READY, cache.getItem(tracks[2]).status);
    }

    @Test
    public void savedCacheIsLoadedAgain() throws InterruptedException {
        cache.switchCache("songs");
        cache.download(tracks[0]);
        Host.runStartedServices();
        String path = cache.getItem(tracks[0]).path;
        // SAVE_CACHE is carried out by an AudioCacheSaver service, which runs only when Host runs
        // the queue below.
        send(new Intent(ACTION_ + "SAVE_CACHE"));
        Thread.sleep(10);
        // A change made while the save is in flight is left for the next save.
        controller.get().setItemStatus(tracks[1], CacheItem.Status.READY);
        // ran fails unless the saver ran, and the saver is itself foreground on the audio_cache
        // channel.
        AudioCacheSaver saver = ran(Host.runStartedServices(), AudioCacheSaver.class);
        assertEquals("songs", last("SAVED").getStringExtra(EXTRA_ + "FILENAME"));
        assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
        // With ONLY_IF_CHANGED the saver must still run, since the tracks[1] change is not yet
        // saved.
        send(new Intent(ACTION_ + "SAVE_CACHE").putExtra(EXTRA_ + "ONLY_IF_CHANGED", true));
        ran(Host.runStartedServices(), AudioCacheSaver.class);

        // A new service, as after the app restarted, loads the file and then takes it up.
        controller.destroy();
        // Forgetting the registry entry makes the new service read the file instead of reusing
        // memory.
        AudioCacheService.registerCache("songs", null);
        startService();
        send(new Intent(ACTION_ + "LOAD_CACHE").putExtra(EXTRA_ + "FILENAME", "songs"));
        Host.runStartedServices();
        // Loading only makes songs available; switchCache makes it current before its items are
        // checked.
        cache.switchCache("songs");
        assertTrue(cache.getItem(tracks[0]).complete);
        assertEquals(path, cache.getItem(tracks[0]).path);
    }

    @Test
    public void switchingSavesTheOldCacheAndLoadsTheNewOne() {
        cache.switchCache("songs");
        cache.download(tracks[0]);
        Host.runStartedServices();
        // Switching saves the cache being left, and the new one starts without that cache's items.
        cache.switchCache("other");
        Host.runStartedServices();
        assertEquals("songs", last("SAVED").getStringExtra(EXTRA_ + "FILENAME"));
        assertFalse(cache.getItem(tracks[0]).complete);

        // Forgotten in memory, "songs" comes back from its file.
        AudioCacheService.registerCache("songs", null);
        cache.switchCache("songs");
        Host.runStartedServices();
        assertEquals("songs", last("LOADED").getStringExtra(EXTRA_ + "FILENAME"));
        assertTrue(cache.getItem(tracks[0]).complete);
    }

    @Test
    public void prefetchMergesAnOlderCacheFileAndDeletesIt() {
        // Switching away from old writes its file, which the prefetch below reads.
        cache.switchCache("old");
        cache.download(tracks[0]);
        Host.runStartedServices();
        cache.switchCache("songs");
        Host.runStartedServices();
        // A cache's file bears the cache's name among the app's files.
        assertTrue(app.getFileStreamPath("old").exists());

        // Prefetch merges old's items into the current cache, deletes its file and unregisters it,
        // so a second prefetch starts nothing.
        cache.prefetchCache("old");
        Host.runStartedServices();
        assertTrue(cache.getItem(tracks[0]).complete);
        assertFalse(app.getFileStreamPath("old").exists());
        assertNull(AudioCacheService.getCache("old"));
        cache.prefetchCache("old");
        assertNull(shadowOf(app).getNextStartedService());

        // A missing file is marked not found and not asked for again.
        cache.prefetchCache("missing");
        // The first prefetch of a missing file runs once; after that the name is known as not
        // found.
        Host.runStartedServices();
        cache.prefetchCache("missing");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherCacheIsWrittenToItsFile() {
        cache.switchCache("other");
        Host.runStartedServices();
        // The download is queued under other, and the switch happens before it runs.
        cache.download(tracks[3]);
        cache.switchCache("songs");
        // The finished download is written to other's file by an AudioCacheUpdater, which is
        // foreground while it works.
        AudioCacheUpdater updater =
            ran(Host.runStartedServices(), AudioCacheUpdater.class);
        assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
        String path = last("DOWNLOADED").getStringExtra(EXTRA_ + "TO_PATH");
        assertTrue(new File(path).exists());
        // songs, now current, does not gain the item.
        assertFalse(cache.getItem(tracks[3]).complete);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // Read back from its file, other has the item complete, at the same path.
        AudioCacheService.registerCache("other", null);
        cache.switchCache("other");
        Host.runStartedServices();
        assertTrue(cache.getItem(tracks[3]).complete);
        assertEquals(path, cache.getItem(tracks[3]).path);
    }

    @Test
    public void evictionPastCapacityDeletesTheLeastRecentlyUsedFile() {
        cache.download(tracks[0]);
        cache.download(tracks[1]);
        Host.runStartedServices();
        String first = cache.getItem(tracks[0]).path;
        String second = cache.getItem(tracks[1]).path;
        // Used last, tracks[0] stays; tracks[1] goes when the capacity is passed.
        cache.getItem(tracks[0]);
        // Each query suffix makes a distinct entry; with a capacity of 10, i runs 2 to 10 and adds
        // 9 entries to the 2 downloads, 11 in all, one past capacity, and tracks[1] is then least
        // recently used.
        for (int i = 2; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            controller.get().setItemStatus(tracks[2] + "?" + i, CacheItem.Status.READY);
        }
        // The eviction's delete reports back on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, last("DELETED").getStringExtra(EXTRA_ + "TO_PATH"));
        assertFalse(new File(second).exists());
        assertTrue(new File(first).exists());
        assertTrue(cache.getItem(tracks[0]).complete);
    }
}
