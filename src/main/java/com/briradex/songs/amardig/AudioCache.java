/*
 * Declares what a bound client can do with the audio cache: choose the current cache by its saved
 * file name, start or cancel downloads into it, fold another saved cache into it, and read items
 * and the download directory. AudioPlayerActivity calls switchCache as soon as the service
 * connects, before any download.
 */
package com.briradex.songs.amardig;

/**
 * The audio cache as its callers see it: AudioCacheService implements it, and a bound caller gets
 * it from the service's ServiceBinder.
 */
public interface AudioCache {
    /**
     * Hears every status change of a cached item; the key is the track's address.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    // switchCache(filename)
    //     Make the cache saved under filename the current one.
    void switchCache(String filename);

    // download(fromUri)
    //     Download a track into the current cache, with no autoplay.
    boolean download(String fromUri);

    // cancelDownload(fromUri)
    //     Cancel a queued or running download.
    void cancelDownload(String fromUri);

    // prefetchCache(filename)
    //     Merge the cache saved under filename into the current one and delete its file.
    void prefetchCache(String filename);

    // getItem(fromUri)
    //     The cached item for the given key.
    CacheItem getItem(String fromUri);

    // getCacheDirectory()
    //     The directory the cached tracks are downloaded to.
    String getCacheDirectory();
}
