package com.brivitia.gntumam;

/**
 * The app's playback side, as far as the playlist manager reaches it: it keeps the playlist
 * that was last loaded or expanded, for playback.
 */
final class AudioService {
    
    /**
     * Volatile, so a playlist set on the manager's worker thread is seen by other threads.
     */
    static volatile Playlist playlist;
    
    private AudioService() {
    }
    
    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }
    
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
