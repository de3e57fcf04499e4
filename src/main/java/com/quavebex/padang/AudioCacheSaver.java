/*
 * Persists a registered AudioCacheMap to its index file on the IntentService worker thread while
 * the service stays in the foreground. onHandleIntent looks the map up by file name and calls
 * save. save writes through AudioCacheMap.write to a temporary file and then renames it over the
 * real one. Exactly one local broadcast reports each request.
 */
package com.quavebex.padang;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to the app's file of that
 * name, and sends SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quavebex.padang.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.quavebex.padang.extra.FILENAME";

    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    // Started with startForegroundService, so each start goes to the foreground at once, on the
    // channel of AudioCacheService. The notification goes when the last request is done.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super on every start, so each startForegroundService request goes to the
        // foreground without waiting for the queue. A repeat call only updates the same
        // notification id.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // Written beside the file first, which it replaces only when complete.
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The temporary file sits in the same folder as the target, so the rename below stays
        // within one directory.
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        try {
            // write holds the map's lock, so setters on other threads wait until the whole index
            // is written.
            map.write(out);
        } finally {
            // Closed before the rename, so the renamed file is complete on disk.
            out.close();
        }
        // If the rename fails, the old index file is left untouched and the temporary file is
        // removed before the failure is reported.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("unable to move " + part + " to " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, which covers both an unregistered file name (null map) and a
        // failed save.
        String result = "ERROR";
        // Cancellation is checked once, before saving; a save already under way runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
