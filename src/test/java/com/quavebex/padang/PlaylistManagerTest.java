/*
 * Drives the PlaylistManager intent service by calling its handler directly with actions named
 * PREFIX + "action." + a name, and checks the local broadcasts it sends under PREFIX +
 * "broadcast.". Setup creates the service and records the loaded, not-loaded and error broadcasts.
 * It also sets a one-track current playlist, which SAVE writes to a file. The tests cover loading
 * fresh, stale, missing and unnamed files, expanding from array resources, a save and load round
 * trip, cancelling, and the stored status that other components read.
 */
package com.quavebex.padang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String BROADCAST = PREFIX + "broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private PlaylistManager manager;
    private List<Intent> loaded;
    private List<Intent> notLoaded;
    private List<Intent> errors;

    @Before
    public void setUp() {
        // Only onCreate runs here, and each test calls onHandleIntent itself on the test thread.
        manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // A separate list per action means index 0 is always the first broadcast of that kind.
        loaded = Broadcasts.record(BROADCAST + "PLAYLIST_LOADED");
        notLoaded = Broadcasts.record(BROADCAST + "PLAYLIST_NOT_LOADED");
        errors = Broadcasts.record(BROADCAST + "ERROR");
        // The metadata set here survives a later expansion, because the expand test still finds
        // the title "Morning walk".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Morning");
        expander.title = "Morning walk";
        expander.description = "Calm tracks";
        expander.author = "Padang";
        expander.artwork = "https://example.com/art.png";
        // Four parallel one-element arrays give one track whose file, title, description and type
        // are a.mp3, A, First and music.
        PlaylistManager.setCurrentPlaylist(expander
                .expand(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "First" }, new String[] { "music" })
                .build());
    }

    private void handle(String action, Intent extras) {
        // The extras are copied into a new intent before the action is set, and idling afterwards
        // delivers whatever the handler broadcast.
        manager.onHandleIntent(new Intent(extras).setAction(PREFIX + "action." + action));
        Broadcasts.idle();
    }

    private static Intent extras(String filename) {
        return new Intent().putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadTellsFreshStaleMissingAndEmptyApart() throws Exception {
        // Saving first makes the file exist, so the loads below can find it.
        handle("SAVE", extras("fresh.playlist"));

        // Loading makes the playlist current and hands the very same object to AudioService.
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "fresh.playlist"));
        Broadcasts.idle();
        assertEquals("pl-1", loaded.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertSame(AudioService.playlist, PlaylistManager.getCurrentPlaylist());

        // After a 5 ms sleep the saved file is older than the 1 ms maximum age, so the next load
        // reports STALE.
        Thread.sleep(5);
        handle("LOAD", extras("fresh.playlist").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        handle("LOAD", extras("none.playlist"));
        assertEquals("STALE", status(notLoaded.get(0)));
        assertEquals("NOT_FOUND", status(notLoaded.get(1)));

        // An empty file name is an error broadcast rather than a not-loaded one, and the only
        // success so far is the first load.
        handle("LOAD", extras(""));
        assertEquals("ERROR_LOADING", status(errors.get(0)));
        assertEquals(1, loaded.size());
    }

    @Test
    public void expandFromTheShippedArraysThenSave() throws Exception {
        List<Intent> expanded = Broadcasts.record(BROADCAST + "PLAYLIST_EXPANDED");
        List<Intent> saved = Broadcasts.record(BROADCAST + "PLAYLIST_SAVED");
        // With the save flag set, EXPAND reads the four string arrays from resources and then
        // writes the result to the named file.
        handle("EXPAND", extras("expanded.playlist")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("pl-1", expanded.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("expanded.playlist", saved.get(0).getStringExtra(PlaylistManager.EXTRA_FILENAME));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, playlist.tracks.size());
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], playlist.tracks.get(1).title);
        assertEquals("Morning walk", playlist.title);

        // Reading the file back through PlaylistLoader confirms that the save wrote both tracks.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.playlist");
        assertEquals(2, new Playlist(loader, app).tracks.size());
    }

    @Test
    public void saveLoadsBackTheSamePlaylist() {
        Playlist before = PlaylistManager.getCurrentPlaylist();
        handle("SAVE", extras("saved.playlist"));
        handle("LOAD", extras("saved.playlist"));

        Playlist after = PlaylistManager.getCurrentPlaylist();
        assertEquals(1, loaded.size());
        // The round trip must keep the id, name and every metadata field unchanged.
        for (String[] pair : new String[][] { { before.id, after.id }, { before.name, after.name },
                { before.title, after.title }, { before.description, after.description },
                { before.author, after.author }, { before.artwork, after.artwork } }) {
            assertEquals(pair[0], pair[1]);
        }
        Playlist.Track track = after.tracks.get(0);
        // Joining the four track fields also catches fields that come back swapped.
        assertEquals("a.mp3 A First music", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals(1, after.tracks.size());

        // An intent without a file name makes SAVE fail, and it is the first error in this test.
        handle("SAVE", new Intent());
        assertEquals("ERROR_SAVING", status(errors.get(0)));
    }

    @Test
    public void cancelEndsLoadAndExpansion() {
        handle("SAVE", extras("cancel.playlist"));
        // CANCEL arrives through onStartCommand, and after it LOAD and EXPAND report cancellation
        // instead of running.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        handle("LOAD", extras("cancel.playlist"));
        assertEquals("CANCELLED_LOADING", status(errors.get(0)));
        // An EXPAND with no extras still reports CANCELLED_EXPANDING, so the cancel state is
        // checked before any extra is needed.
        handle("EXPAND", new Intent());
        assertEquals("CANCELLED_EXPANDING", status(errors.get(1)));
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void statusIsReadByOtherComponents() {
        // Before any work has been done, the stored status reads UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, PlaylistManager.readStatus(app));

        handle("SAVE", extras("status.playlist"));
        assertEquals(LoadStatus.SAVED, PlaylistManager.readStatus(app));
        // SAVED is a finished state, so it counts as neither saving nor expanding.
        assertFalse(PlaylistManager.isSavingOrExpanding(app));

        // As a manager in the middle of an expansion leaves it
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        // The preferences file is PREFIX without its last character and the key is STATUS. The
        // commit writes synchronously, so a single stored EXPANDING satisfies all three checks.
        assertTrue(PlaylistManager.isExpanding(app));
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertTrue(PlaylistManager.isSavingOrExpanding(app));
    }
}
