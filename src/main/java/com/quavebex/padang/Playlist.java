/*
 * A playlist as public mutable fields plus a list of immutable Track objects. PlaylistLoader reads
 * and writes the binary file. It keeps the loaded playlist, which the Playlist(PlaylistLoader,
 * Context) constructor copies out. PlaylistExpander builds a playlist from parallel arrays of
 * track fields. Both helpers expose a volatile state that another thread can set to CANCELLED, and
 * both check it between tracks.
 */
package com.quavebex.padang;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and details, and its tracks. A playlist file holds the time it was
 * saved, the playlist's fields, then the count of tracks and each track's fields.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    // The playlist that the loader read.
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have finished a load or been built with a playlist, or this throws
        // NullPointerException. The track list is copied, but the Track objects are shared.
        this(loader.playlist.id, loader.playlist.name);
        title = loader.playlist.title;
        description = loader.playlist.description;
        author = loader.playlist.author;
        artwork = loader.playlist.artwork;
        tracks.addAll(loader.playlist.tracks);
    }

    // Files hold "" for null.
    private static void writeString(DataOutputStream out, String s) throws IOException {
        // Because null is stored as "", a saved null comes back as "" after a load.
        out.writeUTF(s == null ? "" : s);
    }

    /**
     * Reads and writes the app's playlist files. State is set from other threads to cancel.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen at the next check.
         */
        public volatile State state = State.PENDING;
        // When the playlist was saved, in wall-clock milliseconds
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Throws FileNotFoundException when the file is missing. A cancelled load returns early.
        public void load(Context context, String filename) throws IOException {
            // A cancel before the call leaves state CANCELLED and nothing is read.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the name,
                // matching the order save writes them.
                Playlist pl = new Playlist(in.readUTF(), in.readUTF());
                pl.title = in.readUTF();
                pl.description = in.readUTF();
                pl.author = in.readUTF();
                pl.artwork = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // A cancel in the middle of reading returns with the previous playlist kept
                    // and state still CANCELLED; try-with-resources closes the stream.
                    if (isCancelled()) return;
                    pl.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The playlist is replaced only after every track has been read.
                playlist = pl;
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Requires a playlist, from the constructor or a finished load. Cancellation is not
         * checked here.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                // The timestamp is updated before writing, even if the write then fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                // The field order must match the reads in load exactly.
                for (String s : new String[] { playlist.id, playlist.name, playlist.title,
                        playlist.description, playlist.author, playlist.artwork }) {
                    writeString(out, s);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    for (String s : new String[] { track.file, track.title, track.description, track.trackType }) {
                        writeString(out, s);
                    }
                }
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist of the given id, name and details from arrays of track fields.
     */
    public static class PlaylistExpander {
        /**
         * There is no FAILED state, because expansion does no I/O.
         */
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String author;
        public String artwork;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // A track for each file; a missing title, description or type is "". A cancelled
        // expansion stops where it is.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) return this;
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            state = State.FINISHED;
            return this;
        }

        private static String at(String[] array, int i) {
            // A shorter array yields "" for the missing positions; the array itself must not be
            // null.
            return i < array.length ? array[i] : "";
        }

        /**
         * Each call copies the current details and returns the same Playlist instance, so a later
         * expand also changes a playlist already built.
         */
        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            return playlist;
        }
    }
}
