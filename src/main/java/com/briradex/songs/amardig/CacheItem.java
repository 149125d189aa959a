/*
 * Holds the state of one cached audio file in public, mutable fields that holders change directly;
 * the Status names match the stages FileDownloader broadcasts, with READY and QUEUED added before
 * a download starts.
 */
package com.briradex.songs.amardig;

/**
 * One entry of an AudioCacheMap: its status, the path of its file, its size, and whether the file
 * was completely downloaded.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status  status   = Status.READY;
    public String  path     = "";
    public int     size;
    public boolean complete;

    // empty()
    //     A new item with no file: READY, empty path, size 0, not complete.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
