/*
 * Holds a playlist's metadata and tracks, plus two helpers that produce one. PlaylistLoader reads
 * and writes a playlist as a JSON app file with a save timestamp, and PlaylistBuilder assembles
 * one from parallel arrays. Both helpers carry a volatile state that another thread can set to
 * CANCELLED while they run on PlaylistManager's worker thread. Both check that state before
 * committing a result.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its licence and description.
 */
public class Playlist {

  public String id;
  public String name;
  public String copyrightOwner;
  public String licenceType;
  public String description;
  public String tags;
  public final List<Track> tracks = new ArrayList<>();

  /**
   * Makes a playlist from what the loader read.
   */
  public Playlist(PlaylistLoader loader, Context context) {
    // loader.playlist must already be set, either by a successful load or by the constructor that
    // takes a playlist. The Track objects are shared with the loader's playlist; their fields are
    // final.
    this(loader.playlist.id, loader.playlist.name, loader.playlist.copyrightOwner,
        loader.playlist.licenceType, loader.playlist.description, loader.playlist.tags);
    tracks.addAll(loader.playlist.tracks);
  }

  private Playlist(String id, String name, String copyrightOwner, String licenceType,
                   String description, String tags) {
    this.id = id;
    this.name = name;
    this.copyrightOwner = copyrightOwner;
    this.licenceType = licenceType;
    this.description = description;
    this.tags = tags;
  }

  public static class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public Track(String file, String title, String description, String type) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.type = type;
    }
  }

  /**
   * Reads and writes a playlist as an app file, with the time it was saved.
   */
  public static class PlaylistLoader {

    public enum LoadState {
      PENDING, RUNNING, LOADED, FAILED, CANCELLED
    }

    /**
     * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on the
     * worker thread.
     */
    public volatile LoadState state = LoadState.PENDING;
    /**
     * When the file that was loaded or saved last was written.
     */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public void load(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      try {
        // Throws FileNotFoundException when the file is missing. It passes through unwrapped, so
        // PlaylistManager can tell it apart from other errors.
        InputStream in = context.openFileInput(filename);
        byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
        try {
          new DataInputStream(in).readFully(data);
        } finally {
          in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // optString with a null fallback returns null for a missing key. Because save drops null
        // fields, they read back as null.
        Playlist read = new Playlist(json.optString("id", null), json.optString("name", null),
            json.optString("copyrightOwner", null), json.optString("licenceType", null),
            json.optString("description", null), json.optString("tags", null));
        // tracks is required: a missing array throws JSONException, which is rethrown as
        // IOException.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          read.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
              track.optString("description", null), track.optString("type", null)));
        }
        // Checked after parsing, so a cancelled load leaves playlist and timestamp as they were
        // and state stays CANCELLED.
        if (!isCancelled()) {
          playlist = read;
          timestamp = json.getLong("timestamp");
          state = LoadState.LOADED;
        }
      } catch (JSONException e) {
        throw new IOException(e);
      } finally {
        // An exception thrown while RUNNING turns the state into FAILED here; LOADED and CANCELLED
        // are kept.
        if (state == LoadState.RUNNING) {
          state = LoadState.FAILED;
        }
      }
    }

    /**
     * Needs the constructor that takes a playlist, and does not change state.
     */
    public void save(Context context, String filename) throws IOException {
      try {
        JSONArray tracks = new JSONArray();
        for (Track track : playlist.tracks) {
          tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
              .put("description", track.description).put("type", track.type));
        }
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
            .put("name", playlist.name).put("copyrightOwner", playlist.copyrightOwner)
            .put("licenceType", playlist.licenceType).put("description", playlist.description)
            .put("tags", playlist.tags).put("tracks", tracks);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        // Set only after the write succeeds, so a failed save keeps the previous timestamp.
        timestamp = now;
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a playlist with a given id and name from arrays of track fields.
   */
  public static class PlaylistBuilder {

    public enum BuildState {
      PENDING, RUNNING, BUILT, CANCELLED
    }

    public volatile BuildState state = BuildState.PENDING;
    public String copyrightOwner;
    public String licenceType;
    public String description;
    public String tags;
    private final String id;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();

    public PlaylistBuilder(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public void cancel() {
      state = BuildState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == BuildState.CANCELLED;
    }

    /**
     * One track for each index of the arrays.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                     String[] trackTypes) {
      // The other arrays must be at least files.length long. Cancellation is checked before each
      // track, so a cancel stops adding partway; with no files, state stays PENDING.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        state = BuildState.RUNNING;
        tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      return this;
    }

    /**
     * Null once cancelled.
     */
    public Playlist build() {
      if (isCancelled()) {
        return null;
      }
      Playlist playlist = new Playlist(id, name, copyrightOwner, licenceType, description, tags);
      playlist.tracks.addAll(tracks);
      // A later cancel can still turn BUILT into CANCELLED, and PlaylistManager then treats the
      // build as cancelled even though a playlist was returned.
      state = BuildState.BUILT;
      return playlist;
    }
  }
}
