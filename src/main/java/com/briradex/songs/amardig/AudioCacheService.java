package com.briradex.songs.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    private static final String PREF_FILE = "AudioCacheService";
    /**
     * Key format: "notfound_" plus the cache filename, e.g. "notfound_songs".
     */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    protected static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static so registered maps outlive any one service instance, and a new instance finds them
     * through getCache. It is created on first registration, so getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    private String currentFilename = "";
    private String pendingLoadFilename = "";
    private String savingFilename;

    private int foregroundCount;
    private Set<String> pendingDownloads;

    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Written with apply, so the write completes in the background. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a local receiver whose filter lacks that category
     * will not match.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.FILENAME"  ,
            filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.DELETED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.FROM_URI",
            fromUri);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.TO_PATH"  ,
            toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.LOADED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.FILENAME"  ,
            filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.FROM_URI",
            fromUri);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.TO_PATH"  ,
            toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache. A map already in the registry is reused and rebound to
     * this instance's listeners; with migrate, the previous map's items are merged in so in-flight
     * downloads keep their entries. Otherwise a fresh empty map is registered at once and filled
     * by an asynchronous load.
     */
    private void activateCache(String filename, boolean migrate) {
        // First check whether we already have a registered cache by this name.
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            // Create a new cache of the default size
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cache.statusListener = statusListener;
            // Add it to our registry
            registerCache(filename, cache);
            // Launch a loader to load it from disk
            loadCache(filename);
        } else {
            // We have an existing cache by this name.
            // Make sure its callbacks point to this service.
            existingCache.deleteListener = deleteCallback;
            existingCache.statusListener = statusListener;
            // Optionally migrate any cacheItem's from whatever was the last instance, so that
            // ongoing network downloads won't get lost.
            if (migrate && (cache != null) && (existingCache != cache)) {
                existingCache.mergeFrom(cache);
            }
            // Replace member "cache"
            cache = existingCache;
        }
        currentFilename = filename;
    }
    /**
     * A change counts as unsaved only if it was stamped after the last successful save started.
     * Both times start at zero, so a fresh service is clean until its first status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. The builder is built once
            // and reused, so text and progress set for one download stay on it until overwritten.
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)  )
                    .setCategory(
                        Notification.CATEGORY_SERVICE)
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download)
                    .setTicker  (""  )
                    .setOnlyAlertOnce(true)    // Suppress sound/vibration on all but first alert
                    .setOngoing    (true)      // Prevent dismissal by user
                    .setShowWhen   (false);    // Suppress "time elapsed" display;
        }
        return notificationBuilder;
    }

    // saveCacheFor(filename)
    //     Call saveCache to save the current cache to disk under the given filename.
    private void saveCacheFor(String filename) {
        saveCache(filename, cache);
    }

    private String loadingFilename;

    /**
     * The set is created on first use and set back to null when it empties, so every reader must
     * allow null.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cache);
        }
    }
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && ((fromUri != null) &&
            pendingDownloads.contains(fromUri)));
    }

    /**
     * Only one save per filename is in flight: a request for the name held in savingFilename is
     * dropped until the saver reports back. The map is registered first because only the filename
     * travels in the intent.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && (map != null) &&
            (!filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.briradex.songs.amardig.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // On API level O and later, a service started this way must call startForeground
            // within a few seconds.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // broadcastAlreadyInCache(fromUri, toPath)
    //     Broadcast a message that the given item is already in the cache.
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.FROM_URI",
            fromUri);
        intent.putExtra(
            "com.briradex.songs.amardig.extra.TO_PATH",
            toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastError()
    //     Broadcast an error without a message.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra   ("com.briradex.songs.amardig.extra.FILE"  , "");
        broadcastManager.sendBroadcast(intent);
    }

    // broadcastErrorMessage(filename, errorMessage)
    //     Broadcast an error message.
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(
            "com.briradex.songs.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra   ("com.briradex.songs.amardig.extra.ERROR_MESSAGE"  , errorMessage);
        intent.putExtra   ("com.briradex.songs.amardig.extra.FILE"  , filename);
        broadcastManager.sendBroadcast(intent);
    }

    // loadCache(filename)
    //     Launch an AudioCacheLoader to load the cache for the given filename.
    final void loadCache(String filename) {
        // Repeat requests for the name already loading are ignored. loadingFilename is cleared by
        // the loader receiver when a load ends, is cancelled or fails.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.briradex.songs.amardig.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clear pending load filename in case it was sent while loading was in progress
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    public final void setItemComplete(String fromUri, boolean complete) {
        if (cache != null) {
            cache.setComplete(fromUri, complete);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    public final void setItemSizeAndState(String fromUri, int size, CacheItem.Status status) {
        if (cache != null) {
            cache.setSizeAndState(fromUri, size, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was queued. Returns false with no cache, a null or empty key, or when offline and
     * not cached.
     */
    public final boolean startDownload(
        String fromUri            , boolean overwrite,
        boolean autoplay          , PendingIntent autoplayIntent
    ) {
        if (isPending(fromUri)) {
            return true;
        }

        boolean downloading = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String path;
            // Reuse the cached file unless an overwrite was requested
            if (overwrite || !cache.isCached(fromUri)) {
                path = null;
            } else {
                path = cache.getPath(fromUri);
                // Make sure the file on disk exists
                File file = new File(path);
                // A cached entry whose file is gone from disk is downloaded again.
                if (!file.exists()) {
                    path = null;
                }
            }
            if (path != null) {
                // This fromUri is already in the database, and a file with the matching
                // name exists on disk.
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                // True here means the request was satisfied, not that a transfer started.
                downloading = true;
            } else if (ConnectivityUtils.isOnline()) {
                // Only a queued download raises foregroundCount; its result takes it back.
                startForegroundNotification(
                    getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Make sure the parent directory of the cache file exists
                File dir = new File(cache.getDirectory());
                // Note: mkdirs will return false if the dir already exists, so it's OK to
                // always ignore the return value.
                dir.mkdirs();
                // Create a path for the item in the cache
                path = cache.newPath(fromUri);
                cache.setPath(fromUri, path);
                // Send a download request intent that will download the file and then broadcast
                // the result.
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.briradex.songs.amardig.extra.FROM_URI", fromUri);
                // The path is read back from the map after setPath, not taken from the local
                // value.
                intent.putExtra("com.briradex.songs.amardig.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.briradex.songs.amardig.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.briradex.songs.amardig.extra.AUTOPLAY", autoplay);
                // The cache name at request time travels with the download, so results arriving
                // after a switchCache can be told apart from the current cache.
                intent.putExtra(
                    "com.briradex.songs.amardig.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra(
                    "com.briradex.songs.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.briradex.songs.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets false here. The overwrite argument only decides
                // whether an existing cached copy is reused.
                intent.putExtra("com.briradex.songs.amardig.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for this audio download.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.briradex.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the service is started; a later startDownload for the
                // same key then returns early without another foreground request.
                addPendingDownload(fromUri);
                downloading = true;
            }
        }
        return downloading;
    }

    /**
     * filename must not be null. The same name is a no-op. The unnamed default cache is merged
     * into the new one without saving. A named cache is saved under its name first, then the new
     * one is activated without merging.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    // Save the current cache to disk (asynchronous operation)
                    registerCache(currentFilename, cache);
                    // The save runs asynchronously. The map stays registered under its old name so
                    // the saver can still reach it after cache points elsewhere.
                    saveCacheFor(currentFilename);
                } else { // Default cache
                    // The unnamed default cache has no file to save to, so its items, in-flight
                    // downloads included, are carried into the new cache instead.
                    activateCache(filename, true);
                    return;
                }
            }
            // Load the new cache
            activateCache(filename, false);
        }
    }

    // getCacheDirectory()
    //     Return the directory of the current cache, or "" if there is none.
    public final String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    // download(fromUri)
    //     Download a file with no autoplay, in the background (don't overwrite an already present
    //     file).
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    // cancelDownload(fromUri)
    //     Request to cancel downloading of the fromUri file, if it is queued or downloading.
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // If the item is in status QUEUED or DOWNLOADING, launch a "cancel" service intent
            // so the download will be cancelled if it is in progress.
            CacheItem.Status status = cache.getStatus(fromUri);
            // Other statuses have nothing to cancel. The result comes back as a CANCELLED
            // broadcast from the downloader.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.briradex.songs.amardig.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra(
                    "com.briradex.songs.amardig.extra.FROM_URI",
                    fromUri);
                intent.putExtra(
                    "com.briradex.songs.amardig.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra(
                    "com.briradex.songs.amardig.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                startService(intent);
            }
        }
    }

    // deleteItem(fromUri)
    //     Delete the file of the given cached item from the caching directory and mark the item
    //     as not complete.
    //     Return true if the item was cached and the deletion was handled, otherwise false.
    public final boolean deleteItem(String fromUri) {
        // Returns true once the item is cached, even when its path is empty and nothing changes.
        if (cache != null && fromUri != null && fromUri.length() > 0 &&
            cache.isCached(fromUri))
        {
            // Get the path for the item in the cache
            final String path = cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Delete the file and record in the cache the fact that it was deleted
                    // The file is removed asynchronously. The entry is marked incomplete and READY
                    // only after the task reports success.
                    DeleteFileTask.Callback callback = new DeleteFileTask.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setComplete(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    new DeleteFileTask(callback).execute(path);
                } else {
                    // Record in the cache the fact that it was deleted
                    cache.setComplete(fromUri, false);
                    // With the file already gone, the entry is updated at once and no DELETED
                    // broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Delete callback - implemented to broadcast deletions to the UI layer
    private AudioCacheMap.Listener deleteCallback = new AudioCacheMap.Listener() {
        public void onDeleted(String fromUri, String toPath, boolean success) {
            // Broadcast whether the file was deleted or there was error
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * This initializer relies on deleteCallback being declared above it. Java runs field
     * initializers in source order, so moving this line higher would hand the map a null delete
     * listener. statusListener is declared further down, so onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    // getItem(fromUri)
    //     Get the CacheItem instance for the given key.
    //     Return an empty CacheItem if there is no cache.
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    // hasItem(fromUri)
    //     Return true if there is an item for the given key.
    //     If there is no cache, return false.
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    // isCached(fromUri)
    //     Return true if the item for the given key was completely cached.
    //     If there is no cache, return false.
    public final boolean isCached(String fromUri
    ) {
        return cache != null && cache.isCached(fromUri);
    }

    // getItemPath(fromUri)
    //     Return the path that was cached for the given key.
    //     If there is no cache, return "".
    public final String getItemPath(String fromUri) {
        return cache != null ? cache.getPath(fromUri) : "";
    }

    // getItemFileName(fromUri)
    //     Return the filename that was cached for the given key.
    //     If there is no cache, return "".
    public final String getItemFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * filename must not be null. A name recorded as not found, or the current cache's own name, is
     * never requested. The loader is asked to merge that file into the current cache and delete
     * it; the reply arrives in AudioCacheLoaderReceiver.
     */
    public final void prefetchCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            // Check SharedPreferences for notfound
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean(PREF_NOT_FOUND_PREFIX + filename, false);
                }
            }
            // Only if not marked as not found and not the current cache
            if (!notfound && !filename.equals(currentFilename)) {
                // Load the cache to merge it into the current one and delete it
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.briradex.songs.amardig.extra.FILENAME", filename);
                intent.putExtra("com.briradex.songs.amardig.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Results from FileDownloader. A broadcast applies to the loaded cache when it was requested
     * under currentFilename or the loaded map already holds the key. DOWNLOADED also hands
     * downloads of other caches to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                intent.getStringExtra("com.briradex.songs.amardig.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache =
                (audioCacheFilename != null) && audioCacheFilename.equals(currentFilename);
            if ("com.briradex.songs.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
                // Ignore this broadcast if its cache is not the currently loaded cache
                if (fromUri != null && fromUri.length() > 0&&
                    (currentCache || cache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.briradex.songs.amardig.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Re-adding keeps the key pending even for downloads this instance did not
                    // queue itself.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.briradex.songs.amardig.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.briradex.songs.amardig.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.briradex.songs.amardig.extra.TO_PATH"  , toPath  );
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.briradex.songs.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update the loaded cache if the item belongs to it
                    if (currentCache || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.briradex.songs.amardig.extra.TO_PATH");
                        cache.setComplete(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.briradex.songs.amardig.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.briradex.songs.amardig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled autoplay intent is ignored; the download still
                                // counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the key is dropped from pendingDownloads below, because
                        // isPending turns false once the key is removed.
                        boolean removingFromForeground = currentCache || isPending(fromUri);
                        // Remove this fromUri from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath  );
                        if (removingFromForeground) {
                            // Each foreground request raised foregroundCount by one, and the count
                            // is clamped at zero. Only when it reaches zero is the cache saved (if
                            // dirty) and the foreground state left, with its notification removed.
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If it was a download of a different cache, then launch an updater job
                    if (!currentCache) {
                        // Both branches can run for one broadcast. A key held by the loaded map
                        // but requested under another cache name updates the loaded map and is
                        // also passed to the updater for that cache's file.
                        String toPath = intent.getStringExtra("com.briradex.songs.amardig.extra.TO_PATH"  );
                        // Launch AudioCacheUpdater to update the cache with the result
                        if ((audioCacheFilename != null && !audioCacheFilename.isEmpty()) &&
                            (fromUri != null && !fromUri.isEmpty()) &&
                            (toPath  != null && !toPath .isEmpty())) {
                            Intent updaterIntent = new Intent(
                                "com.briradex.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, autoplay ones included, are copied. The
                                // extras set below then override the cache name, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.briradex.songs.amardig.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.briradex.songs.amardig.extra.KEY"                 , fromUri);
                            updaterIntent.putExtra("com.briradex.songs.amardig.extra.PATH"                , toPath );
                            // Started as a foreground service, so the updater is bound by the same
                            // startForeground deadline.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.briradex.songs.amardig.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore this broadcast if its cache is not the currently loaded cache
                    if (!currentCache && !cache.hasItem(fromUri)) {
                        return; // Progress report of a different cache
                    }
                    long   progressBytes = intent.getLongExtra("com.briradex.songs.amardig.extra.PROGRESS_BYTES", 0);
                    long   totalBytes    = intent.getLongExtra("com.briradex.songs.amardig.extra.TOTAL_BYTES"   , 0);
                    String toPath        = intent.getStringExtra("com.briradex.songs.amardig.extra.TO_PATH"     );

                    String filename = "";
                    // Example: "/sdcard/cache/track.mp3" gives "track.mp3", and "a\\b.mp3" gives
                    // "b.mp3". A path with no separator is used whole.
                    if (toPath != null) {
                        filename = toPath;
                        // Extract only the filename from the path.
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filename.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = filename.substring(slash + 1);
                        }
                    }

                    // Byte counts are narrowed to int, so the bar is exact only for sizes up to
                    // Integer.MAX_VALUE, 2,147,483,647 bytes.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.briradex.songs.amardig.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore this broadcast if it's response of a different cache
                    if (currentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean removingFromForeground = currentCache || isPending(fromUri);
                        // Remove this fromUri from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (removingFromForeground) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.briradex.songs.amardig.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Ignore this broadcast if it's response of a different cache
                    if (currentCache || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.briradex.songs.amardig.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast the error message
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.briradex.songs.amardig.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra   ("com.briradex.songs.amardig.extra.ERROR_MESSAGE", errorMessage  );
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean removingFromForeground = currentCache || isPending(fromUri);
                        // Remove this fromUri from the list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (removingFromForeground) {
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    // startForegroundNotification
    //     Start this service in the foreground with the given notification
    private void startForegroundNotification(Notification notification) {
        // One increment per queued download. Each finished, cancelled or failed download for the
        // loaded cache or a pending key takes one back. All requests share one notification id.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    private AudioCache.Listener statusListener = new AudioCache.Listener() {
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            // Remember the change so the cache gets saved
            lastChangeTime = System.currentTimeMillis();
            // lastChangeTime is stamped first, so any status change marks the cache dirty for
            // saveIfChanged and ONLY_IF_CHANGED saves.
            Intent intent = new Intent();
            intent.setAction       ("com.briradex.songs.amardig.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory     (  Intent.CATEGORY_DEFAULT);
            intent.putExtra        (  "com.briradex.songs.amardig.extra.STATUS" , status.name());
            // The key goes out in the FILE extra.
            intent.putExtra        (  "com.briradex.songs.amardig.extra.FILE"   , fromUri       );
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };
    /**
     * Results from AudioCacheLoader. MERGE_AND_DELETE loads come from prefetchCache; plain loads
     * come from loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.briradex.songs.amardig.extra.MERGE_AND_DELETE", false);
                    boolean merged = false;
                    if (mergeAndDelete) {
                        // Merge with the other map and delete it
                        AudioCacheMap otherCache = filename != null && filename.length() > 0 ? getCache(filename) : null;
                        if (otherCache != null && !filename.equals(currentFilename)) {
                            otherCache.deleteListener = deleteCallback;
                            otherCache.statusListener = statusListener;
                            // Migrate any cacheItem's from the current cache, so that
                            // ongoing network downloads won't get lost.
                            if ((otherCache != cache) && (cache != null)) {
                                // The current cache's items go into the loaded map. That map then
                                // becomes the current cache under the current name, absorbing the
                                // prefetched file's entries.
                                otherCache.mergeFrom(cache);
                            }
                            // Replace member "cache"
                            cache = otherCache;
                            // Register the merged cache under the current filename
                            registerCache(currentFilename, cache);
                            merged = true;
                            // getFileStreamPath resolves filename inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                DeleteFileTask.Callback callback = new DeleteFileTask.Callback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // No action needed here
                                    }
                                };
                                new DeleteFileTask(callback).execute(path);
                            }
                            // Don't prefetch this file any more.
                            markNotFound(AudioCacheService.this, filename);
                            // Remove it from the cache registry
                            if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                        }
                    }
                    // A plain load is applied only if its name is still current; one that finishes
                    // after a switch away is dropped.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    } else if (!mergeAndDelete && filename.equals(currentFilename)) {
                        // Make the loaded cache the current one, keeping ongoing downloads.
                        activateCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.briradex.songs.amardig.extra.MERGE_AND_DELETE", false);
                // The not-found mark is stored for prefetch loads only. A missing file for a plain
                // load is reported as an error instead.
                if (mergeAndDelete) {
                    // Save the fact that there was no file to load, so don't request it any more.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.briradex.songs.amardig.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Results from AudioCacheSaver. Only a reply for the name in savingFilename is honoured. Any
     * outcome frees savingFilename and runs a load queued in pendingLoadFilename. A successful
     * save sets lastSaveTime to the time it started, so a change made while it ran stays unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briradex.songs.amardig.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                // Ignore this broadcast if it's a different cache
                if (filename != null && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.briradex.songs.amardig.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.briradex.songs.amardig.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.briradex.songs.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                // Ignore this broadcast if it's a different cache
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.briradex.songs.amardig.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
                // Ignore this broadcast if it's a different cache
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Results from AudioCacheUpdater for downloads of another cache. The foreground count is
     * released only for keys still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.KEY");
                // Ignore this broadcast if the key is null or empty
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath  = intent.getStringExtra("com.briradex.songs.amardig.extra.PATH");
                    if (intent.getBooleanExtra("com.briradex.songs.amardig.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.briradex.songs.amardig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean removingFromForeground = isPending(fromUri);
                    // Remove this fromUri from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast the fact that this item has been downloaded to the target cache
                    broadcastDownloaded(fromUri, toPath  );
                    // Leave the foreground when no operation is left
                    if (removingFromForeground) {
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.KEY");
                // Ignore this broadcast if the key is null or empty
                if (fromUri != null && fromUri.length() > 0) {
                    // If this was a foreground operation, stop it
                    boolean removingFromForeground = isPending(fromUri);
                    // Remove this fromUri from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Leave the foreground when no operation is left
                    if (removingFromForeground) {
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.KEY");
                // Ignore this broadcast if the key is null or empty
                if (fromUri != null && fromUri.length() > 0) {
                    // If this was a foreground operation, stop it
                    boolean removingFromForeground = isPending(fromUri);
                    // Remove this fromUri from the list of pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Leave the foreground when no operation is left
                    if (removingFromForeground) {
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCache.Listener listener = null;
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel on API levels that support it
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // IMPORTANCE_LOW shows the notification without sound. The id "audio_cache" must match
            // the one in getNotificationBuilder.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights (false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Also replaces the shared EMPTY sentinel, so this service's listeners are never attached
        // to it.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            // Create a new cache of the default size
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briradex.songs.amardig.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction   ("com.briradex.songs.amardig.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction   ("com.briradex.songs.amardig.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction   ("com.briradex.songs.amardig.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction   ("com.briradex.songs.amardig.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            downloaderReceiver   = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent within this process. An
                // intent matches these filters only if its categories are all in the filter, and
                // every broadcast here adds CATEGORY_DEFAULT.
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briradex.songs.amardig.AudioCacheSaver.broadcast.SAVED"      );
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheSaver.broadcast.ERROR"    );
            intentFilter.addCategory  (Intent.CATEGORY_DEFAULT);
            saverReceiver   = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset along with registration so a leftover name cannot block the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briradex.songs.amardig.AudioCacheLoader.broadcast.LOADED"        );
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory  (Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.SAVED"      );
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction    ("com.briradex.songs.amardig.AudioCacheUpdater.broadcast.ERROR"    );
            intentFilter.addCategory  (Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no broadcast runs against the cache after it is cleared
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save cache if we have a filename and modifications
        saveIfChanged();
        // Detach the listeners from the current cache
        if (cache != null) {
            // The map stays reachable through the static registry after this service is gone. Its
            // listeners are cleared so it stops calling back into a destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Cleared only after saveIfChanged above, since saveCache skips a null map and the save
        // would be lost.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null intent or action throws here.
        final String action = intent.getAction();
        if (action.equals("com.briradex.songs.amardig.AudioCache.action.START")) {
            // Nothing to do; the service is started.

        } else if (action.equals("com.briradex.songs.amardig.AudioCache.action.SAVE_CACHE")) {
            // Save the current cache to disk.
            // Extras:
            //    EXTRA_FILENAME (optional):
            //        the filename of the cache to save, or the current cache if not present.
            //    EXTRA_ONLY_IF_CHANGED (optional):
            //        boolean - if true, only save the cache if it has been modified
            //        (if false, or if omitted, save it even if it has not been modified)
            String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
            // If there was no EXTRA_FILENAME, use the current filename,
            // so something will be saved.
            if ((filename == null || filename.length() == 0) &&
                ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.briradex.songs.amardig.extra.ONLY_IF_CHANGED", false);
            // With no name given and none current, filename stays null or empty, and saveCache
            // ignores it.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFor(filename);
            }
        } else if (action.equals("com.briradex.songs.amardig.AudioCache.action.LOAD_CACHE")) {
            // Load the cache from disk.
            // Extras:
            //    EXTRA_FILENAME (optional):
            //        the filename of the cache to load, or the current cache if absent.
            String filename = intent.getStringExtra("com.briradex.songs.amardig.extra.FILENAME");
            // If there was no EXTRA_FILENAME, use the current filename,
            // so something will be loaded.
            if ((filename == null || filename.length() == 0) &&
                ((currentFilename != null) && (currentFilename.length() > 0))) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.briradex.songs.amardig.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.briradex.songs.amardig.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.briradex.songs.amardig.extra.OVERWRITE", false);
            boolean autoplay      = intent.getBooleanExtra("com.briradex.songs.amardig.extra.AUTOPLAY"      , false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.briradex.songs.amardig.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.briradex.songs.amardig.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.briradex.songs.amardig.extra.FROM_URI");
            this.deleteItem(fromUri);
        }
        // The system does not recreate this service after killing it; work resumes only on new
        // start requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
