/*
 * Keeps the most recent playlist handed over after a load or an expansion. Both callbacks simply
 * replace the volatile field, so a reader on any thread sees the latest one.
 */
package com.quavebex.padang;

/**
 * Stand-in for the player's side of the playlist manager: the audio player itself is not part of
 * this code, so this keeps the playlist it is handed, and nothing more.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
