/*
 * Marks one downloaded track as ready and saves the cache index, on the IntentService worker
 * thread in the foreground. It updates the map registered under the file name in place, so an open
 * map sees the change at once. If no map is registered, it loads the file into a fresh map first.
 * It then saves the file through AudioCacheSaver.save and reports the outcome in one local
 * broadcast.
 */
package com.quavebex.padang;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not open. KEY becomes ready
 * and DOWNLOADED at PATH in the map registered for AUDIO_CACHE_FILENAME, or else in the map read
 * from that file, and the file is saved. Sends SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT,
 * or ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.quavebex.padang.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.quavebex.padang.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.quavebex.padang.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reuses the saver's notification and id, so both services share one ongoing notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action end here without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");

        // The action is chosen later, from the outcome; the key is added first so every outcome
        // carries it.
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // An unregistered map is read from disk. A missing file throws FileNotFoundException,
            // which the catch below reports as ERROR.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                AudioCacheLoader.load(this, filename, map);
            }
            // The order matters: setReady copies tempPath into path, so the path must be set
            // first. The state is set last, so the listener is told DOWNLOADED only once the item
            // is already ready.
            map.setTempPath(key, path);
            map.setReady(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            // When cancelled, a registered map has already been changed in memory; only the file
            // save is skipped.
            if (cancelled) {
                broadcast.setAction(BROADCAST_PREFIX + "CANCELLED");
            } else {
                AudioCacheSaver.save(this, filename, map);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
                broadcast.setAction(BROADCAST_PREFIX + "SAVED")
                        .putExtra(EXTRA_PREFIX + "PATH", path)
                        .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                        .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            // Covers load and save failures; any changes already made to a registered map remain
            // in memory.
            e.printStackTrace();
            broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
