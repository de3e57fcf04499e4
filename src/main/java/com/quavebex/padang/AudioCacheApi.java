/*
 * Declares what a bound client can do with the audio cache. It can queue or start a download,
 * delete an item, and read an item, its file path and its folders. It can also set an item's
 * status, size and readiness directly. A single Callback is told of every status change.
 */
package com.quavebex.padang;

import android.app.PendingIntent;

/**
 * What a bound client reaches through the ServiceBinder of AudioCacheService.
 */
public interface AudioCacheApi {

    // Told of every status change of an item, on the thread that made it.
    interface Callback {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    // At most one client listener; null removes it.
    void setListener(Callback listener);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onFinishedIntent);

    boolean startDownload(String uri);

    boolean deleteItem(String uri);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    void setItemState(String uri, CacheItem.CacheStatus state);

    void setItemSizeState(String uri, int length, CacheItem.CacheStatus state);

    void setItemReady(String uri, boolean ready);

    void setItemSize(String uri, int length);

    String getItemPath(String uri);

    String getItemDirectory(String uri);

    String getCacheDirectory();
}
