/*
 * Holds the player's playlist in a volatile static field that PlaylistManager's worker thread
 * replaces after each fresh load or expansion.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

/**
 * The player's side: it plays the playlist that the playlist manager last handed it.
 */
public class AudioService {

  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
