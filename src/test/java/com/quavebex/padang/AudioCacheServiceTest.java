/*
 * Robolectric tests that drive AudioCacheService through onStartCommand, onBind and direct calls,
 * record its broadcasts with Broadcasts.record and deliver them with Broadcasts.idle. A loopback
 * HttpServer serves 40000 bytes of audio for most paths, an HTML page for paths ending in page.mp3
 * and a 404 status for missing.mp3, so downloads go over real HTTP. Each test starts from a
 * freshly created service that tearDown destroys. Index files are written and read directly
 * through AudioCacheSaver and AudioCacheLoader, either to set up saved state or to check it apart
 * from the service's live map.
 */
package com.quavebex.padang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService as Android starts it, with each worker service run from the intent that the
 * service sent, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Name prefixes written out by hand rather than taken from the service, so renaming an action,
     * broadcast or extra in the service breaks these tests.
     */
    private static final String ACTION = "com.quavebex.padang.AudioCache.action.";
    private static final String BROADCAST = "com.quavebex.padang.AudioCache.broadcast.";
    private static final String EXTRA = "com.quavebex.padang.extra.";
    /**
     * Used only where no fetch happens: as a plain key, with a file already at its path, or while
     * offline.
     */
    private static final String URI = "https://example.com/audio/one.mp3";
    /**
     * startService fills it with each index cast to byte, so the content check catches reordered
     * or truncated data; 40000 is also the byte count the last progress broadcast must report.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static HttpServer server;
    private static String base;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and base is built from the address actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 response still carries the audio body, so the error the downloader reports
            // has to come from the status code.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so its results are in place when the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroying the service runs onDestroy, which can queue a save of the open index, as
        // saveWritesTheIndexOnlyWhenChanged relies on.
        controller.destroy();
    }

    // Runs the worker that the app started last, as Android would, then delivers its broadcasts.
    private Intent runNextWorker() {
        // Removes one intent from the shadow's list of started services on each call. One must be
        // pending, since the intent is used without a null check.
        Intent intent = shadowOf(app).getNextStartedService();
        String worker = intent.getComponent().getClassName();
        if (worker.equals(FileDownloader.class.getName())) {
            // onHandleIntent is called directly on the test thread, so the worker's whole job is
            // done before the call returns.
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (worker.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (worker.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any other component is run as AudioCacheUpdater.
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
        Broadcasts.idle();
        return intent;
    }

    private void writeIndex(String filename, String... uris) throws Exception {
        // Marks each uri ready at a path under audio/ named by its hashCode, then writes the index
        // through AudioCacheSaver; no audio file is created.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (String uri : uris) {
            map.setTempPath(uri, new File(app.getFilesDir(), "audio/" + uri.hashCode()).getPath());
            map.setReady(uri, true);
        }
        AudioCacheSaver.save(app, filename, map);
    }

    private AudioCacheMap readIndex(String filename) throws Exception {
        // Reads into a new map, so assertions see only what was saved and not the service's live
        // map.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        AudioCacheLoader.load(app, filename, map);
        return map;
    }

    private Intent download(String uri) {
        // Builds a DOWNLOAD request; the service adds the TO_PATH extra that tests later read back
        // from the worker intent.
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    @Test
    public void startAndBindReachTheClientCallback() {
        List<Intent> changes = Broadcasts.record(BROADCAST + "STATUS_CHANGE");
        // START must return START_NOT_STICKY, so the system does not restart the service by itself
        // after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));

        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        final List<String> seen = new ArrayList<>();
        api.setListener((key, status) -> seen.add(key + " " + status));
        api.setItemState(URI, CacheItem.CacheStatus.QUEUED);
        // Delivers the STATUS_CHANGE broadcast before the assertions check what the listener and
        // the recorder saw.
        Broadcasts.idle();

        assertEquals(Arrays.asList(URI + " QUEUED"), seen);
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(api.hasItem(URI));
        // QUEUED means the item is known but not yet cached.
        assertFalse(api.isItemCached(URI));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
        List<Intent> deleted = Broadcasts.record(BROADCAST + "DELETED");
        // Deleting a uri the cache does not know reports false.
        assertFalse(service.deleteItem(URI));

        // A file already at the downloader's path is taken without a fetch
        File file = new File(service.cache.tempPathFor(URI));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        service.onStartCommand(download(URI), 0, 1);
        runNextWorker();
        assertTrue(service.isItemCached(URI));

        // DELETE needs no worker: it is done inside onStartCommand, so only broadcasts need
        // delivering.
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
        // With no active network the service treats the device as offline, so both calls refuse
        // even though the item is ready.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.deleteItem(URI));
        assertFalse(service.startDownload("https://example.com/audio/two.mp3"));
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<Intent> deleted = Broadcasts.record(BROADCAST + "DELETED");
        List<Intent> errors = Broadcasts.record(BROADCAST + "ERROR");
        File file = new File(app.getFilesDir(), "zero.mp3");
        assertTrue(file.createNewFile());
        File folder = new File(app.getFilesDir(), "one");
        assertTrue(new File(folder, "inside").mkdirs());
        // u0 points at a plain file and u1 at a folder that still has something inside, which the
        // delete is expected to fail on.
        service.cache.setTempPath("u0", file.getPath());
        service.cache.setTempPath("u1", folder.getPath());

        int capacity = AudioCacheService.getDefaultCapacity();
        // u0 and u1 plus u2 to u(capacity-1) make exactly capacity entries, so nothing is evicted
        // yet.
        for (int i = 2; i < capacity; i++) {
            service.setItemState("u" + i, CacheItem.CacheStatus.READY);
        }
        Broadcasts.idle();
        assertTrue(deleted.isEmpty());
        assertTrue(file.exists());

        // One more entry goes over capacity by one, so u0, the least recently used, is evicted and
        // its file deleted.
        service.setItemState("u" + capacity, CacheItem.CacheStatus.READY);
        Broadcasts.idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem("u0"));
        assertEquals("u0", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));

        // A file that stays gives an error that names it
        service.setItemState("u" + (capacity + 1), CacheItem.CacheStatus.READY);
        Broadcasts.idle();
        // u1 leaves the map even though its folder stays, and the error message is
        // unable_to_delete_file formatted with the folder path.
        assertFalse(service.hasItem("u1"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void openAndReloadAnIndex() throws Exception {
        List<Intent> loaded = Broadcasts.record(BROADCAST + "LOADED");
        List<Intent> errors = Broadcasts.record(BROADCAST + "ERROR");
        writeIndex("open.cache", base + "a.mp3");

        // Queues an AudioCacheLoader run, which runNextWorker then performs.
        service.openCache("open.cache", false);
        runNextWorker();
        assertEquals("open.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(base + "a.mp3"));

        // A reload keeps what changed since the file was read
        service.setItemState(base + "b.mp3", CacheItem.CacheStatus.QUEUED);
        // LOAD_CACHE carries no filename, and both entries must still be present after this second
        // load.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        runNextWorker();
        assertEquals(2, loaded.size());
        assertTrue(service.isItemCached(base + "a.mp3"));
        assertTrue(service.hasItem(base + "b.mp3"));

        // A missing index file gives one ERROR broadcast and no further LOADED broadcast.
        service.openCache("missing.cache", false);
        runNextWorker();
        assertEquals(1, errors.size());
        assertEquals(2, loaded.size());
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCache() throws Exception {
        List<Intent> progress = Broadcasts.record("com.quavebex.padang.FileDownloader.broadcast.PROGRESS");
        List<Intent> downloaded = Broadcasts.record(BROADCAST + "DOWNLOADED");
        List<Intent> already = Broadcasts.record(BROADCAST + "ALREADY_IN_CACHE");
        List<Intent> saved = Broadcasts.record(BROADCAST + "SAVED");
        String uri = base + "track.mp3";
        service.openCache("download.cache", false);
        // Drops the loader intent queued by openCache, so the next worker run is the download.
        shadowOf(app).getNextStartedService();

        // After the download, the service must send this immutable PendingIntent, checked as the
        // first broadcast the shadow recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        Intent request = runNextWorker();

        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // The last PROGRESS broadcast must report the full 40000 bytes.
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), service.getItemPath(uri));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The last download's end saves the index
        runNextWorker();
        assertEquals("download.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readIndex("download.cache").isCached(uri));

        // For a uri that is already cached, startDownload broadcasts ALREADY_IN_CACHE and starts
        // no worker.
        assertTrue(service.startDownload(uri));
        Broadcasts.idle();
        assertEquals(1, already.size());
        assertNull(shadowOf(app).getNextStartedService());
        // With no download to end it, no foreground notification is left behind
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsReachTheItem() {
        List<Intent> errors = Broadcasts.record(BROADCAST + "ERROR");
        // missing.mp3 gives a 404 and page.mp3 a text/html response; the errors list keeps them in
        // that order, and in each case no file may remain and the item ends as ERROR.
        for (String name : new String[] { "missing.mp3", "page.mp3" }) {
            service.onStartCommand(download(base + name), 0, 1);
            Intent request = runNextWorker();
            assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + name).status);
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void saveWritesTheIndexOnlyWhenChanged() throws Exception {
        List<Intent> saved = Broadcasts.record(BROADCAST + "SAVED");
        service.setItemState(base + "a.mp3", CacheItem.CacheStatus.READY);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache");
        service.onStartCommand(save, 0, 1);
        runNextWorker();
        assertEquals("save.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(readIndex("save.cache").hasEntry(base + "a.mp3"));

        // With nothing changed since the last save, ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // onDestroy saves the open index when something changed
        service.openCache("save.cache", false);
        // The 2 ms pause puts the next change at a later clock time than the openCache call.
        Thread.sleep(2);
        service.setItemState(base + "b.mp3", CacheItem.CacheStatus.READY);
        // Destroying the service is what queues the save. A new controller replaces the destroyed
        // one, so tearDown still has a live service to destroy.
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        runNextWorker();
        assertTrue(readIndex("save.cache").hasEntry(base + "b.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldIndexIn() throws Exception {
        List<Intent> loaded = Broadcasts.record(BROADCAST + "LOADED");
        writeIndex("old.cache", base + "old.mp3");
        service.openCache("current.cache", false);
        shadowOf(app).getNextStartedService();
        service.setItemState(base + "new.mp3", CacheItem.CacheStatus.READY);

        // Starts the loader directly, as another component would, with MERGE_AND_DELETE set.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        runNextWorker();

        assertEquals("old.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached(base + "old.mp3"));
        assertTrue(service.hasItem(base + "new.mp3"));
        // After the merge, the old entries are in the current index, the old map and file are
        // gone, and a notfound_ flag for the old name is stored in the AudioCacheService
        // preferences.
        assertTrue(AudioCacheService.getMap("current.cache").hasEntry(base + "old.mp3"));
        assertNull(AudioCacheService.getMap("old.cache"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadForAnotherIndexIsRecordedThere() throws Exception {
        List<Intent> downloaded = Broadcasts.record(BROADCAST + "DOWNLOADED");
        String uri = base + "other.mp3";
        service.openCache("first.cache", false);
        shadowOf(app).getNextStartedService();
        service.onStartCommand(download(uri), 0, 1);
        // Takes the download request without running it, then switches the service to second.cache
        // before restarting it.
        Intent request = shadowOf(app).getNextStartedService();
        service.openCache("second.cache", false);
        shadowOf(app).getNextStartedService();

        app.startService(request);
        runNextWorker();
        // The download finishes after the switch, so no DOWNLOADED broadcast comes yet; the result
        // still belongs to first.cache.
        assertTrue(downloaded.isEmpty());
        // The next worker is an AudioCacheUpdater SET_DOWNLOADED run, which records the download
        // in first.cache and then broadcasts DOWNLOADED.
        Intent update = runNextWorker();

        assertEquals("com.quavebex.padang.AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = readIndex("first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), first.getPath(uri));
        // The current index, second.cache, never gains the uri.
        assertFalse(service.hasItem(uri));
    }
}
