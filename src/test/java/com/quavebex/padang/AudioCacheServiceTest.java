package com.quavebex.padang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.quavebex.padang.AudioCache.action.";
    static final String BROADCAST = "com.quavebex.padang.AudioCache.broadcast.";
    static final String EXTRA = "com.quavebex.padang.extra.";
    private static final String URI = "https://example.com/audio/one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    @Test
    public void startAndBindReachTheClientCallback() {
        List<Intent> changes = Broadcasts.record(BROADCAST + "STATUS_CHANGE");
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        final List<String> seen = new ArrayList<>();
        api.setListener((key, status) -> seen.add(key + " " + status));
        api.setItemState(URI, CacheItem.CacheStatus.QUEUED);
        Broadcasts.idle();

        assertEquals(Arrays.asList(URI + " QUEUED"), seen);
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(api.hasItem(URI));
        assertFalse(api.isItemCached(URI));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        List<Intent> deleted = Broadcasts.record(BROADCAST + "DELETED");
        assertFalse(service.deleteItem(URI));

        // A file already at the downloader's path is taken without a fetch
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", URI), 0, 1);
        Intent request = shadowOf(app).getNextStartedService();
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        new FileOutputStream(file).close();
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        Broadcasts.idle();
        assertTrue(service.isItemCached(URI));

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URI), 0, 2);
        Broadcasts.idle();

        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.hasItem(URI));
        assertFalse(service.isItemCached(URI));
    }

    @Test
    public void deleteAndDownloadRefuseOffline() {
        service.cache.setTempPath(URI, new File(app.getFilesDir(), "one.mp3").getPath());
        service.setItemReady(URI, true);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.deleteItem(URI));
        assertFalse(service.startDownload("https://example.com/audio/two.mp3"));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<Intent> deleted = Broadcasts.record(BROADCAST + "DELETED");
        List<Intent> errors = Broadcasts.record(BROADCAST + "ERROR");
        File file = new File(app.getFilesDir(), "zero.mp3");
        new FileOutputStream(file).close();
        File folder = new File(app.getFilesDir(), "one");
        assertTrue(new File(folder, "inside").mkdirs());
        service.cache.setTempPath("u0", file.getPath());
        service.cache.setTempPath("u1", folder.getPath());

        int capacity = AudioCacheService.getDefaultCapacity();
        for (int i = 2; i < capacity; i++) {
            service.setItemState("u" + i, CacheItem.CacheStatus.READY);
        }
        Broadcasts.idle();
        assertTrue(deleted.isEmpty());
        assertTrue(file.exists());

        service.setItemState("u" + capacity, CacheItem.CacheStatus.READY);
        Broadcasts.idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem("u0"));
        assertEquals("u0", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));

        // A file that stays gives an error that names it
        service.setItemState("u" + (capacity + 1), CacheItem.CacheStatus.READY);
        Broadcasts.idle();
        assertFalse(service.hasItem("u1"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
