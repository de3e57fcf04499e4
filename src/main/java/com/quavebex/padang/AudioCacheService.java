/*
 * Keeps an in-memory map of audio items keyed by URI, backed by a named cache file, and
 * coordinates separate worker services that download, load, save and update those items. Requests
 * arrive as start intents or as direct calls through the binder. Work is handed to the workers
 * with startService and intent extras, and their results come back as local broadcasts, which four
 * inner receivers turn into item status changes, pending-download bookkeeping, foreground
 * notification updates and this service's own broadcasts. A static registry shares maps by file
 * name with other components. The name fields and the lastChanged/lastSaved timestamps drop repeat
 * save and load requests for a name already in progress and decide when a save is needed.
 */
package com.quavebex.padang;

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

/**
 * Each public item accessor works on whichever map is currently in cache and falls back to an
 * empty or false value when cache is null, as it is after onDestroy.
 */
@SuppressWarnings({ "WeakerAccess" })
public class AudioCacheService extends Service implements AudioCacheApi {

    // Static, so it outlives any one service instance and is reachable from static callers;
    // created lazily in registerMap, so getMap returns null until the first registration.
    private static Map<String, AudioCacheMap> mapRegistry;

    // Wall-clock milliseconds of the last status change or load, compared with lastSaved to decide
    // whether the map needs saving.
    private long lastChanged;
    // Stamped only when the saver confirms SAVED for pendingSaveName; both start at 0, so nothing
    // counts as changed until a status change is stamped.
    private long lastSaved;

    // Name of the save in flight, empty when none; startSaver skips a request for this same name,
    // and the saver receiver ignores results for any other name.
    private String pendingSaveName;
    // Name of the load in flight, empty when none; loadCache skips a repeat request for it, and
    // the loader receiver matches cancel and error results against it.
    private String loadingName;

    // Used both to register the receivers and to send this service's events; it is assigned only
    // in onCreate, so nothing can be broadcast before then.
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Name of the cache file whose map is in cache; the default for save and load intents, and
    // sent with each download so results can be matched back to the open map.
    String currentFileName = "";
    // A load deferred until a save finishes; whatever the saver reports for the pending save, a
    // non-empty value here is loaded and then cleared.
    private String queuedFileName = "";

    // URIs handed to the downloader and not yet finished; set back to null whenever its last entry
    // is removed, so isPending checks for null first.
    private Set<String> pendingDownloads;

    // Given to each map created here; a successful eviction becomes a DELETED broadcast with the
    // path, and a failed one becomes an ERROR broadcast with a message naming the path.
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Field initializers run in textual order, so evictionListener is already set here;
    // statusListener is attached only in onCreate, so status changes before onCreate are neither
    // stamped nor broadcast.
    AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
    // Optional single outside callback set through setListener; it hears each status change after
    // the broadcast has been sent.
    private Callback listener;

    // Attached to whichever map becomes cache; stamping lastChanged here is what makes
    // hasPendingChanges true, so every status change leads to a later save.
    private Callback statusListener = new Callback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChanged = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Capacity for every map this service creates, both at construction and in onCreate and
    // openCache.
    static int getDefaultCapacity() {
        return 1024;
    }

    // Raised once for each download request sent; each finished, cancelled or failed download
    // lowers it, clamped at 0, and reaching 0 triggers a save if needed and leaves the foreground.
    private int activeDownloads;
    // Built once and reused, so progress updates rewrite the same notification rather than making
    // new ones.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, through which clients reach the
        // AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since every receiver registration below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Static settings read by Connectivity and AudioCacheMap; the map directory is the "audio"
        // folder under the app's private files directory.
        Connectivity.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getNotificationBuilder, and the channel is low importance, hidden on the lock
        // screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY sentinel with a fresh one, so the code below
        // always has a real map to attach statusListener to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
        }
        cache.statusListener = statusListener;

        // Each block registers its receiver only when none is held yet; every action in a filter
        // is one its receiver's onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavebex.padang.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quavebex.padang.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quavebex.padang.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quavebex.padang.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavebex.padang.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavebex.padang.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver call for any name goes
                // through.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavebex.padang.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.quavebex.padang.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadCache call for any name goes
                // through.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavebex.padang.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.quavebex.padang.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result can reach this service once the map is
        // detached below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared, because startSaver returns early on a null map and the
        // last changes would not be saved.
        saveIfChanged();
        if (cache != null) {
            // The map may stay in mapRegistry after this service is gone; clearing its listeners
            // stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing beyond starting the
        // service, and an unknown action falls through to the return.
        String action = intent.getAction();
        if (action.equals("com.quavebex.padang.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.quavebex.padang.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFileName; when both are empty,
            // startSaver returns without saving.
            String cacheFilename = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFilename = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only if a status change was stamped after
            // the last confirmed save.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.quavebex.padang.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasPendingChanges()) {
                saveCache(cacheFilename);
            }
        } else if (action.equals("com.quavebex.padang.AudioCache.action.LOAD_CACHE")) {
            // Same file name fallback as for saving; loadCache ignores an empty name and the name
            // already being loaded.
            String cacheFilename = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFilename = currentFileName;
            }
            loadCache(cacheFilename);
        } else if (action.equals("com.quavebex.padang.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.quavebex.padang.AudioCache.action.DOWNLOAD")) {
            // The URI doubles as the cache key; the optional PendingIntent is fired when the
            // download completes with autoplay set.
            String key = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavebex.padang.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavebex.padang.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.padang.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quavebex.padang.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
            deleteItem(key);
        }

        // The system does not restart this service on its own after killing it; clients must send
        // their intents again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so that onRebind gets called for later clients
        return true;
    }

    // A null or empty file name is ignored; a null map removes the entry, so registerMap("a",
    // null) forgets "a", and a second map for the same name replaces the first.
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;

        if (mapRegistry == null) {
            mapRegistry = new ConcurrentHashMap<>();
        }
        if (mapRegistry == null) return;

        if (cacheMap != null) {
            mapRegistry.put(filename, cacheMap);
        } else {
            mapRegistry.remove(filename);
        }
    }

    // Returns null for a null or empty name and before anything has been registered.
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;

        if (mapRegistry != null) {
            return mapRegistry.get(filename);
        }
        return null;
    }

    // Remembers that the given cache file no longer exists
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        // Stores a "notfound_" flag for the name in this service's private preferences; apply
        // writes it to disk asynchronously.
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // True only when lastChanged is strictly later, so with lastChanged 1000 and lastSaved 900 it
    // is true, but two stamps in the same millisecond count as saved.
    private boolean hasPendingChanges() {
        return (lastChanged > lastSaved);
    }

    // Saves under currentFileName, so nothing happens while no cache file is open.
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    // Saves without checking for changes, though startSaver still drops an empty name and a name
    // already being saved.
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    // Makes filename the open cache file. With nothing registered under it, a fresh map is
    // created, registered and filled by an asynchronous load whose LOADED result later calls back
    // here. With a registered map, the listeners are moved onto it, and with reload the previous
    // map is merged into it through mergeFrom when they are distinct objects. In both cases
    // currentFileName becomes filename.
    final void openCache(String filename, boolean reload) {
        AudioCacheMap cacheMap = getMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(getDefaultCapacity(), evictionListener);
            cache.statusListener = statusListener;

            registerMap(filename, cache);

            loadCache(filename);
        } else {
            cacheMap.evictionListener = evictionListener;
            cacheMap.statusListener = statusListener;

            if (reload) {
                if (cache != null && cacheMap != cache) {
                    cacheMap.mergeFrom(cache);
                }
            }
            cache = cacheMap;
        }
        currentFileName = filename;
    }

    // Created lazily on the "audio_cache" channel; ongoing so it cannot be swiped away, and set to
    // alert only once so repeated progress updates do not sound or flash again.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Every call uses the same notification id, so several downloads share one foreground
    // notification while activeDownloads counts them.
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    // False for a null URI or when nothing is pending.
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    // ArraySet keeps one copy, so tracking a URI both here and on its DOWNLOADING broadcast leaves
    // a single entry.
    private void trackDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // Returns true when the URI is already pending (nothing new is sent), when the cached file
    // still exists (the item is marked READY and ALREADY_IN_CACHE is broadcast), or when a
    // download request has been sent. Returns false with no map, an empty URI, or no connection.
    // Setting overwrite skips the cache check, so an existing file is fetched again.
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent onFinishedIntent) {
        if (isPending(uri)) return true; // Pending...

        if (cache == null || uri == null || uri.length() <= 0) return false;

        if (!overwrite) {
            if (cache.isCached(uri)) {
                String existingFile = cache.getPath(uri);
                File f = new File(existingFile);
                if (f.exists()) {
                    cache.setState(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, existingFile);
                    return true; // Already cached
                }
            }
        }

        // Offline, nothing changes and false is returned, so activeDownloads is raised only when a
        // request is actually sent.
        if (Connectivity.isConnected()) {
            // Counted only here, where a download is sent that will lower the count again
            startForegroundNotification(getNotificationBuilder().setContentText("").build());

            // Set before the request, so listeners see QUEUED before any downloader broadcast can
            // arrive.
            cache.setState(uri, CacheItem.CacheStatus.QUEUED);

            // Created before the downloader writes into it; mkdirs returns false when the
            // directory already exists, and that result is not checked.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();
            // The temp path is recorded in the map before the downloader starts.
            cache.setTempPath(uri, cache.tempPathFor(uri));

            Intent intent = new Intent(this, FileDownloader.class);
            // AUDIO_CACHE_FILENAME lets FileDownloaderReceiver tell whether the result belongs to
            // the map that is open when it arrives.
            intent
                    .putExtra("com.quavebex.padang.extra.FROM_URI", uri)
                    .putExtra("com.quavebex.padang.extra.TO_PATH", cache.getPath(uri))
                    .putExtra("com.quavebex.padang.extra.ACCEPT_HEADER", "audio/*")
                    .putExtra("com.quavebex.padang.extra.AUTOPLAY", autoplay)
                    .putExtra("com.quavebex.padang.extra.AUDIO_CACHE_FILENAME", currentFileName)
                    .putExtra("com.quavebex.padang.extra.TIMESTAMP", System.currentTimeMillis())
            ;
            if (onFinishedIntent != null) {
                intent
                        .putExtra("com.quavebex.padang.extra.AUTOPLAY_INTENT", onFinishedIntent)
                ;
            }
            // The downloader is always given false here; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent
                    .putExtra("com.quavebex.padang.extra.OVERWRITE", false)
            ;
            // text/html is listed as an unacceptable response type for the downloader.
            ArrayList<String> unacceptableHeaders = new ArrayList<>();
            unacceptableHeaders.add("text/html");
            intent
                    .putStringArrayListExtra("com.quavebex.padang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableHeaders)
            ;

            startService(intent);

            // Tracked after the request is sent, which makes a later call for the same URI return
            // true at once.
            trackDownload(uri);

            return true;
        }
        return false;
    }

    // No overwrite, no autoplay and no completion intent.
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    // Returns false with no map, an empty URI, no connection or an uncached URI, and true
    // otherwise, even when the path is empty and nothing is done. An existing file is deleted
    // asynchronously, and the callback marks the item not ready with status READY and broadcasts
    // DELETED, or broadcasts an error. A file that is already missing is marked the same way at
    // once, with no broadcast.
    public final boolean deleteItem(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!Connectivity.isConnected() || !cache.isCached(uri)) {
            return false;
        }

        final String path = cache.getPath(uri);
        if (path != null && path.length() > 0) {
            boolean exists = new File(path).exists();
            if (exists) {
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            cache.setReady(uri, false);
                            cache.setState(uri, CacheItem.CacheStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            } else {
                cache.setReady(uri, false);
                cache.setState(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    // Replaces any earlier listener; passing null stops outside notifications.
    public final void setListener(Callback listener) {
        this.listener = listener;
    }

    // With no open map, this returns CacheItem.empty() rather than null.
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasEntry(uri);
        }
        return false;
    }

    public final boolean isItemCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final void setItemState(String uri, CacheItem.CacheStatus state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setItemSizeState(String uri, int length, CacheItem.CacheStatus state) {
        if (cache != null) {
            cache.setSizeState(uri, length, state);
        }
    }

    public final void setItemReady(String uri, boolean ready) {
        if (cache != null) {
            cache.setReady(uri, ready);
        }
    }

    public final void setItemSize(String uri, int length) {
        if (cache != null) {
            cache.setSize(uri, length);
        }
    }

    // With no open map, this and the two directory getters below return an empty string rather
    // than null.
    public final String getItemPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getItemDirectory(String uri) {
        if (cache != null) {
            return cache.getDirectoryFor(uri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    // Skips an empty name and the name already loading. loadingName is set before the loader
    // starts, so a repeat request made meanwhile is dropped. A queued request for the same name is
    // cleared, since this load satisfies it. The outcome arrives at AudioCacheLoaderReceiver.
    final void loadCache(String filename) {
        if ((filename == null || filename.length() <= 0)
                || (filename.equals(loadingName))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent
                .putExtra("com.quavebex.padang.extra.FILENAME", filename)
        ;

        loadingName = filename;

        startService(intent);

        if (filename.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    // Drops an empty name, a null map and a name already being saved. The map is registered under
    // the name because the intent carries only the file name, so getMap is how the map can be
    // found under it.
    private void startSaver(String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0) return;
        if (map == null) return;

        if (name.equals(pendingSaveName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(name, map);

        intent
                .putExtra("com.quavebex.padang.extra.FILENAME", name)
        ;

        pendingSaveName = name;

        // On API 26 and later a service started this way must call startForeground shortly after
        // starting.
        ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FILENAME", filename)
        ;
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FILENAME", filename)
        ;
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FROM_URI", uri)
                .putExtra("com.quavebex.padang.extra.TO_PATH", path)
        ;
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FROM_URI", uri)
                .putExtra("com.quavebex.padang.extra.TO_PATH", path)
        ;
        broadcaster.sendBroadcast(intent);
    }

    // The status is sent as the enum's name under STATUS and the URI under FILE, so a receiver
    // must rebuild the status with valueOf.
    void broadcastStatusChange(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.STATUS", status.name())
                .putExtra("com.quavebex.padang.extra.FILE", uri)
        ;
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FROM_URI", uri)
                .putExtra("com.quavebex.padang.extra.TO_PATH", path)
        ;
        broadcaster.sendBroadcast(intent);
    }

    // Same ERROR action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE
    // extra.
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FILE", "")
        ;
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.ERROR_MESSAGE", message)
                .putExtra("com.quavebex.padang.extra.FILE", file)
        ;
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FROM_URI", uri)
                .putExtra("com.quavebex.padang.extra.TO_PATH", path)
        ;
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.padang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent
                .putExtra("com.quavebex.padang.extra.FILENAME", filename)
        ;
        broadcaster.sendBroadcast(intent);
    }

    // Handles a result only when its file name matches pendingSaveName, so results for other names
    // are ignored. Saved, cancelled and failed outcomes all clear pendingSaveName and start any
    // queued load; only SAVED stamps lastSaved.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.padang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    // Stamping here makes hasPendingChanges false until the next status change.
                    lastSaved = System.currentTimeMillis();

                    broadcastSaved(name);

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache already clears a matching queued name; the reset that follows
                        // also covers a name loadCache skipped.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastCancelled(name);

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (name != null && name.equals(pendingSaveName)) {
                    broadcastError();

                    pendingSaveName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // A LOADED result with MERGE_AND_DELETE folds another file's map into the open one. A plain
    // LOADED result is accepted only for currentFileName. Cancel, not-found and error results are
    // matched against loadingName, and merge-mode errors are ignored.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.padang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    // In merge mode, lastChanged is stamped only when the merge succeeds, so the
                    // merged map is saved later.
                    if (intent.getBooleanExtra("com.quavebex.padang.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDeleteMaps(name)) {
                            // Successfully merged, notify the observers
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else {
                        if (name.equals(currentFileName)) {
                            // Picks up the map registered under name and merges the previous map
                            // into it. If nothing is registered, openCache creates an empty map
                            // and calls loadCache, which returns at once because loadingName still
                            // equals name.
                            openCache(name, true);

                            if (name.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Stamped so the next save writes out the loaded and merged state.
                            lastChanged = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingName = "";
                        }
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (name != null && name.equals(loadingName)) {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            } else if ("com.quavebex.padang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                // In merge mode, a missing file is only recorded in preferences; there is no error
                // broadcast and loadingName stays as it is.
                if (intent.getBooleanExtra("com.quavebex.padang.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.quavebex.padang.extra.FILENAME");
                if (!intent.getBooleanExtra("com.quavebex.padang.extra.MERGE_AND_DELETE", false)) {
                    if (name != null && name.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }

        /**
         * Returns false when the name is empty, equals currentFileName, or has no registered map.
         * Otherwise the registered map takes the listeners, absorbs the current map through
         * mergeFrom unless it is the same object, becomes cache, and is registered under
         * currentFileName in place of the old map. Its file in the app's files directory is
         * deleted asynchronously with the result ignored, the name is marked not found, and its
         * registry entry is removed.
         */
        private boolean mergeAndDeleteMaps(String name) {
            boolean success = false;
            if (name != null && name.length() > 0 && ! name.equals(currentFileName)) {
                AudioCacheMap map = AudioCacheService.getMap(name);
                if (map != null) {
                    // Set evictionListener and statusListener
                    map.evictionListener = evictionListener;
                    map.statusListener = statusListener;

                    // Merge the existing cache with this only if they're not the same map
                    if (map != cache) {
                        if (cache != null) {
                            map.mergeFrom(cache);
                        }
                    }
                    cache = map;

                    // Replace the previous value in the registry
                    AudioCacheService.registerMap(currentFileName, cache);

                    // Remove the file
                    File f = AudioCacheService.this.getFileStreamPath(name);
                    String path = f.getAbsolutePath();
                    if (f.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {

                            }
                        });
                        deleter.execute(path);
                    }

                    AudioCacheService.markNotFound(AudioCacheService.this, name);

                    if (name != null && name.length() > 0) {
                        if (mapRegistry != null) {
                            mapRegistry.remove(name);
                        }
                    }

                    success = true;
                }
            }
            return success;
        }
    }

    // Handles results from the updater, which records downloads that finished for a cache file
    // other than the open one. SAVED fires the autoplay intent and always broadcasts DOWNLOADED.
    // Cancelled and failed results are silent, and every outcome lowers activeDownloads only when
    // the key is still pending.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavebex.padang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.padang.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavebex.padang.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.quavebex.padang.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.padang.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Clamping at 0 covers keys tracked by a DOWNLOADING broadcast alone,
                        // which lower the count without having raised it; at 0,
                        // stopForeground(true) also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.padang.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavebex.padang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.padang.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles the downloader's broadcasts. currentFile is true when the result names the open
    // cache file. Each event changes the map only when it belongs to the open file or the map
    // already has an entry for the URI. A completed download for another file is also forwarded to
    // the updater.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean currentFile = false;
            String filename = intent.getStringExtra("com.quavebex.padang.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFileName)) {
                currentFile = true;
            }

            if ("com.quavebex.padang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Tracking again here also covers downloads that this service instance did not
                    // request itself.
                    if (currentFile || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.quavebex.padang.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheStatus.DOWNLOADING);

                        trackDownload(uri);

                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.quavebex.padang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cache.hasEntry(uri)) {
                        String path = intent.getStringExtra("com.quavebex.padang.extra.TO_PATH");

                        // Marked ready before the DOWNLOADED status, so listeners reacting to the
                        // status see a ready item.
                        cache.setReady(uri, true);
                        cache.setState(uri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.quavebex.padang.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.padang.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        boolean isForeground = (currentFile || isPending(uri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if (isForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above has already updated the open map for a
                    // URI it also holds.
                    if (!currentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.quavebex.padang.extra.TO_PATH");

                        // Forwarded only when the file name, URI and path are all non-empty;
                        // otherwise the download is recorded nowhere else.
                        if (filename != null && !filename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent dlIntent = new Intent(
                                            "com.quavebex.padang.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The original extras, such as autoplay and its
                                        // PendingIntent, are copied first, then the file name, key
                                        // and path are set explicitly for the updater.
                                        dlIntent.putExtras(intent.getExtras());
                                    }
                                    dlIntent
                                            .putExtra("com.quavebex.padang.extra.AUDIO_CACHE_FILENAME", filename)
                                            .putExtra("com.quavebex.padang.extra.KEY", uri)
                                            .putExtra("com.quavebex.padang.extra.PATH", path)
                                    ;

                                    // The updater is started as a foreground service, so on API 26
                                    // and later it must call startForeground soon after starting.
                                    ContextCompat.startForegroundService(AudioCacheService.this, dlIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.quavebex.padang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cache.hasEntry(uri)) {
                        // Missing byte counts default to 0.
                        long progress =
                                intent.getLongExtra("com.quavebex.padang.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.quavebex.padang.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.quavebex.padang.extra.TO_PATH");
                        // Only the last path segment is shown: "/files/audio/a.mp3" gives "a.mp3",
                        // a path with no separator is shown whole, and a null path shows nothing.
                        String filePart = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filePart = path.substring(pos + 1);
                            } else {
                                filePart = path;
                            }
                        }
                        notificationBuilder =
                                getNotificationBuilder()
                                        .setContentText(filePart)
                                        .setProgress((int) total, (int) progress, false)
                        ;
                        // Reuses the id passed to startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
                    }
                }
            } else if ("com.quavebex.padang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cache.hasEntry(uri)) {
                        // The status is set whether or not the URI is pending; only pending or
                        // open-file downloads lower activeDownloads.
                        cache.setState(uri, CacheItem.CacheStatus.CANCELLED);

                        boolean isForeground = (currentFile || isPending(uri));
                        if (isForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.quavebex.padang.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.quavebex.padang.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentFile || cache.hasEntry(uri)) {
                        cache.setState(uri, CacheItem.CacheStatus.ERROR);

                        // A non-empty message is passed on with the URI; otherwise a generic error
                        // with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.quavebex.padang.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(uri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean isForeground = (currentFile || isPending(uri));
                        if (isForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
