/*
 * Builds an in-memory AudioCacheMap from a saved index file on the IntentService worker thread.
 * load opens the file and hands the stream to AudioCacheMap.read. onHandleIntent registers the
 * finished map with AudioCacheService unless the service was stopped in the meantime. Exactly one
 * local broadcast reports the outcome of each request.
 */
package com.quavebex.padang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerMap and sends LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 * Each broadcast carries FILENAME, and MERGE_AND_DELETE as the request had it.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quavebex.padang.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.quavebex.padang.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.quavebex.padang.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the whole file is read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // Throws FileNotFoundException when the file is missing.
    static void load(Context context, String filename, AudioCacheMap map) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            // Closes the stream even when read throws part-way, so a corrupt file does not leak
            // the descriptor.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map has the default capacity and no eviction listener. If the file holds more
            // entries than that capacity, the oldest are evicted while reading and their files are
            // deleted without anyone being told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            load(this, filename, map);
            // The read itself is not interrupted: a stop during the load only keeps the finished
            // map from being registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must stay above the IOException catch, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, never acted on here, so the receiver of the broadcast
        // decides what merging means.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
