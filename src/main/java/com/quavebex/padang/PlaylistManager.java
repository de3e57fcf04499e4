/*
 * Reads a playlist file, checks its age and makes it the shared current playlist; builds a larger
 * playlist from string-array resources on top of the current one; and writes playlists back to
 * named files. LOAD, EXPAND and SAVE intents are queued to onHandleIntent, while CANCEL is acted
 * on at once in onStartCommand by flagging the instance and cancelling the live loader or
 * expander. Results travel three ways: the static currentPlaylist, which is set just before each
 * success broadcast; AudioService callbacks; and a LoadStatus that setStatus keeps both in memory
 * and in shared preferences for the static readers at the end.
 */
package com.quavebex.padang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling playlist load, expand and save requests one at a time on a worker thread.
 * Each request's outcome is sent as a local broadcast, and the status is persisted to shared
 * preferences so other components can poll it.
 */
public class PlaylistManager extends IntentService {
    /**
     * Root of the action names, the broadcast names and the preferences file name. Changing it
     * changes all three, so a status stored under the old name is no longer found by readStatus.
     */
    private static final String BASE_NAME = "com.quavebex.padang.Audioplayer_1579341785_5ea999f378.PlaylistManager";
    private static final String ACTION_PREFIX = BASE_NAME + ".action.";
    private static final String BROADCAST_PREFIX = BASE_NAME.concat(".broadcast.");
    /**
     * These are private, so code outside this class can only build them from getActionPrefix()
     * followed by "action." and the suffix; for example getActionPrefix() + "action.SAVE" equals
     * ACTION_SAVE.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX.concat("LOAD");
    private static final String ACTION_EXPAND = ACTION_PREFIX.concat("EXPAND");
    private static final String ACTION_SAVE = ACTION_PREFIX.concat("SAVE");
    private static final String ACTION_CANCEL = ACTION_PREFIX.concat("CANCEL");
    /**
     * Receivers match on these names, built the same way; for example BROADCAST_ERROR equals
     * getActionPrefix() + "broadcast.ERROR".
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
    /**
     * Extra keys use a different base name from the actions. They are public because senders and
     * receivers outside this class must use the same keys.
     */
    private static final String EXTRA_BASE_NAME = "com.quavebex.padang.PlaylistManager";
    public static final String EXTRA_STATUS = EXTRA_BASE_NAME.concat(".extra.STATUS");
    public static final String EXTRA_FILENAME = EXTRA_BASE_NAME.concat(".extra.FILENAME");
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE_NAME.concat(".extra.FILES_RES_ID");
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME.concat(".extra.TRACK_TYPES_RES_ID");
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME.concat(".extra.TITLES_RES_ID");
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME.concat(".extra.DESCRIPTIONS_RES_ID");
    /**
     * Read with getLongExtra, so senders must put a long; a value put as an int is not found and
     * the one-day default applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME.concat(".extra.MAX_AGE_MILLISECS");
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME.concat(".extra.PLAYLIST_ID");
    /**
     * Read only by EXPAND, and ignored when the filename extra is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME.concat(".extra.SAVE_AFTER_EXPANDING");
    /**
     * Same preferences file that readStatus opens from outside the service.
     */
    private static final String PREFS_NAME = BASE_NAME;
    /**
     * Static, so the playlist outlives the service instance; EXPAND and SAVE work on whatever was
     * last stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any request reaches onStartCommand or onHandleIntent, so
     * the broadcast helpers never see it null.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN for each new instance. onDestroy checks it to decide whether the loader is
     * saving, and the error broadcasts send its name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Common prefix of both the action and the broadcast names.
     */
    public static String getActionPrefix() {
        // Example: returns BASE_NAME + ".", so appending "action.LOAD" gives ACTION_LOAD and
        // appending "broadcast.ERROR" gives BROADCAST_ERROR.
        return BASE_NAME + ".";
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent: this runs on the main thread, so a cancel
        // takes effect while a running request still blocks the worker queue. The flag is never
        // reset for this instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf without a start id stops the service even while requests are queued.
            // IntentService.onDestroy then quits the worker looper, so queued requests are
            // dropped, while the one in progress runs on and sees the cancelled state.
            stopSelf();
        }
        // The CANCEL intent still goes to super, so it is queued like any other request; its
        // branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is left alone; only a
        // pending or running load is cancelled.
        if (!(this.status == LoadStatus.SAVING || this.loader == null)) {
            if (this.loader.state == Playlist.PlaylistLoader.State.PENDING || this.loader.state == Playlist.PlaylistLoader.State.RUNNING) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander has no SAVING exception: a pending or running expansion
        // is always cancelled on destroy.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.State.PENDING || this.expander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, with no status change and no broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (!(filename == null || "".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation wins even when a playlist was loaded, so a cancelled load never
                    // replaces currentPlaylist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // CANCELLED_LOADING replaces any status that loadPlaylist had already set,
                        // so receivers see the cancel rather than, for example, FRESH.
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        // Also makes the loaded playlist currentPlaylist before the broadcast goes
                        // out.
                        sendLoadPlaylistIntent(playlist, filename);
                        return;
                    } else {
                        // There is no playlist and no cancel, so loadPlaylist has already set
                        // NOT_FOUND, STALE or ERROR_LOADING, and sendPlaylistNotLoadedIntent sends
                        // that status in EXTRA_STATUS.
                        sendPlaylistNotLoadedIntent(filename);
                        return;
                    }
                } else {
                    // Reached for a null or empty filename. broadcastError adds the filename extra
                    // only when it is non-null, so an empty name is still sent and a null one is
                    // left out.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String playlistId = pl.id;
                    // Missing resource ids default to 0, which is not a valid resource; all four
                    // arrays must be supplied.
                    int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Because cancelled is never cleared, every EXPAND handled after a cancel in
                    // this instance ends here with CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (!(pl == null || getResources() == null)) {
                        Resources resources = getResources();
                        // A new expander for each request. Storing it in the field is what lets
                        // onStartCommand and onDestroy cancel it while expand runs.
                        this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (this.expander != null) {
                            // getStringArray throws Resources.NotFoundException for an id it
                            // cannot find, and this method does not catch it.
                            String[] files = resources.getStringArray(filesArrayResourceId);
                            String[] titles = resources.getStringArray(titlesArrayResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayResourceId);
                            // Carry the playlist-level details over to the expanded playlist
                            this.expander.title = pl.title;
                            this.expander.description = pl.description;
                            this.expander.author = pl.author;
                            this.expander.artwork = pl.artwork;
                            // The expander's result is built into the Playlist that
                            // sendExpandPlaylistIntent later makes current.
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel received during expansion shows up here through expander.cancel(),
                    // which both onStartCommand and onDestroy call.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expanding;
                            // currentPlaylist becomes the expanded one in the next call.
                            AudioService.onPlaylistExpanded(pl);
                            sendExpandPlaylistIntent(expandedPlaylist);
                            if (savePlaylistAfterExpanding) {
                                // savePlaylist moves the status from EXPANDED to SAVING and then
                                // to SAVED or ERROR_SAVING, so a saving expand ends with a save
                                // status.
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        // Not cancelled, yet no playlist was built.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Cancelled during expansion: the built playlist, if any, is dropped and
                    // currentPlaylist keeps its old value.
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // There is no current playlist to expand, so the error broadcast carries neither a
                // filename nor a playlist id.
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // The cancelled flag is not checked here, so a SAVE handled after a cancel still
                // writes the file.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error, after setting the matching status.
     * A non-null result is also passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // A new loader per request, so cancel and onDestroy always act on the latest one.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            boolean stale;
            // Taken before loading, so time spent reading the file does not count towards the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            Playlist playlist = null;
            // Returns without setting a status; onHandleIntent sees the cancel and sets
            // CANCELLED_LOADING itself.
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.state == Playlist.PlaylistLoader.State.FAILED) {
                setStatus(LoadStatus.ERROR_LOADING);
                return null;
            }
            stale = false;
            // The timestamp is subtracted from currentTimeMillis, so both must be in milliseconds.
            // Example: now 10000000 and timestamp 6000000 give an age of 4000000.
            long playlistAgeMs = now - this.loader.timestamp;
            // maxAge <= 0 turns the check off. A negative age (timestamp in the future) counts as
            // stale. Example: maxAge 3600000, age 4000000 gives stale.
            if (!(maxAgeMilliseconds <= 0 || (playlistAgeMs >= 0 && playlistAgeMs <= maxAgeMilliseconds))) {
                stale = true;
            }
            if (stale) {
                setStatus(LoadStatus.STALE);
                return null;
            }
            // Built only after the failure, cancel and staleness checks pass, so a stale file
            // never becomes a Playlist.
            playlist = new Playlist(this.loader, this);
            setStatus(LoadStatus.FRESH);
            // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (!(filename == null || "".equals(filename))) {
                setStatus(LoadStatus.SAVING);
                // Replaces the current loader; onDestroy will not cancel it while status is
                // SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) return;
                try {
                    // On success the status goes from SAVING to SAVED and PLAYLIST_SAVED names the
                    // file; an IOException drops to the error path below.
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A failed write also lands here, after its stack trace is printed.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(LoadStatus s) {
        // The memory field is set first, so a broadcast built right after this call sends the same
        // value that is stored.
        this.status = s;
        saveStatusPref("STATUS", this.status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Because every intent here carries this category, a receiver's IntentFilter must also
        // list CATEGORY_DEFAULT or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell cancellation, not-found and other errors apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadPlaylistIntent(Playlist playlist, String filename) {
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before broadcasting, so receivers calling getCurrentPlaylist get this
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedIntent(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandPlaylistIntent(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist is current before any receiver runs.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    static Intent createLoadIntent(Context context, String location) {
        // Naming the class makes the intent explicit, so only this service receives it;
        // startService with it queues a load.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, location);
        // A max age of 0 turns off the staleness check for loads started this way.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it can be read without a running or bound instance. It is null until a load or
     * expand succeeds or setCurrentPlaylist runs in this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus call, even one from an earlier
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        LoadStatus s = readStatus(cw);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == LoadStatus.EXPANDING;
    }

    /**
     * A saving expand sets EXPANDED between EXPANDING and SAVING, so for that short gap this
     * returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        LoadStatus s = readStatus(cw);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }

    /**
     * This class always passes "STATUS", the key that readStatus looks for.
     */
    private void saveStatusPref(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static LoadStatus readStatus(ContextWrapper cw) {
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        LoadStatus status = LoadStatus.UNKNOWN;
        // When no status has been stored yet, as before the first setStatus, the result is
        // UNKNOWN.
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        // The stored string is always written from name(), so valueOf gets a valid constant.
        return LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
    }
}
