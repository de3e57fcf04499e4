/*
 * A mutable record of one cached track: its file locations, its size, a readiness flag and its
 * download status. AudioCacheMap reads and changes the public fields directly inside its
 * synchronized methods. New items start not ready, with empty paths and status READY.
 */
package com.quavebex.padang;

/**
 * One track of the cache. path is where the file lies once it is ready, tempPath where its
 * download goes.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String tempPath = "";
    public int size;
    public boolean ready;
    public CacheStatus status = CacheStatus.READY;

    // Stands for "no item"; a new instance each time, so no caller can change another's.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
