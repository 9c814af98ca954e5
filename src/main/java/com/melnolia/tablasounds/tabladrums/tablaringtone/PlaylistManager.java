/*
 * LOAD reads a playlist file through a PlaylistLoader, accepts it only when it is younger than
 * MAX_AGE_MILLISECS, and publishes it to AudioService and currentPlaylist. EXPAND builds a new
 * playlist from four string-array resources, using the current playlist's metadata, and can then
 * save it. SAVE writes currentPlaylist to a file. CANCEL is handled on the main thread and reaches
 * work in progress through the volatile cancelled flag and the fileLoader and playlistBuilder
 * fields. Each step records its PlaylistStatus before broadcasting, because the broadcasts copy
 * the in-memory status.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Results go out
 * as local broadcasts, and the last status is persisted so other components can read it.
 */
public class PlaylistManager
    extends IntentService {

  /**
   * The name is given to the IntentService's worker thread.
   */
  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Replaces the playlist that the next EXPAND or SAVE works on; LOAD and EXPAND also replace it
   * when they broadcast success.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any request is handled, since onCreate runs before the first onStartCommand.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread once the service stops, while a load or build may still be running on
   * the worker thread. Marking that work cancelled makes it end as CANCELLED_LOADING or
   * CANCELLED_EXPANDING. Loaders and builders that have finished are left as they are.
   */
  @Override
  public void onDestroy() {
    // While SAVING, fileLoader holds the playlist being written, so it is not marked cancelled.
    if (status != PlaylistStatus.SAVING && fileLoader != null
        && (fileLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
        || fileLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
      fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (playlistBuilder != null && (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING
        || playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread as each start arrives, so CANCEL takes effect at once instead of
   * waiting behind requests already queued. Every intent, CANCEL included, is still passed on to
   * be queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // The flag is never cleared, so it stays set for the rest of this service instance.
        cancelled = true;
        if (fileLoader != null) {
          fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        // Stops the service, which leads to onDestroy.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Runs each queued intent in order on the single worker thread; a null intent or an unknown
   * action does nothing.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if ("com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.LOAD"
          .equals(action)) {
        // Persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME");
        // defaults to one day
        final long maxAgeMillisecs = intent.getLongExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
            DateUtils.DAY_IN_MILLIS);

        // A null or empty filename fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          // The status is set before broadcastError because the broadcast copies the current
          // status into its STATUS extra.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and returns a
        // playlist only for FRESH.
        Playlist playlist = loadPlaylist(filename,
            maxAgeMillisecs);

        // Cancellation can arrive from the main thread during loadPlaylist, so it is checked
        // afterwards and wins over a loaded result.
        if (cancelled
            || (fileLoader != null && fileLoader.isCancelled())
            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          broadcastPlaylistLoaded(playlist,
              filename);
        } else {
          // PLAYLIST_NOT_LOADED carries the status, so receivers can tell STALE from NOT_FOUND or
          // ERROR_LOADING.
          broadcastPlaylistNotLoaded(filename);
        }
      } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.EXPAND"
          .equals(action)) {
        // Persisted first, so isExpanding and isLoadingOrExpanding report true while building.
        setStatus(PlaylistStatus.EXPANDING);

        // Snapshot of the static field, since setCurrentPlaylist can replace it from elsewhere.
        Playlist expandable = currentPlaylist;

        if (expandable == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No filename or playlist id is attached, since there is no playlist to name.
          broadcastError(null, null);
          return;
        }

        // Kept so that error and cancel broadcasts sent after building still name the original
        // playlist.
        final String expandableId = expandable.id;

        // All four array ids must be supplied. 0 is not a valid resource id, and getStringArray
        // throws for it.
        final int filesResId = intent.getIntExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        final String filename = intent.getStringExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME");
        // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
        boolean isValidFilename = !"".equals(filename);
        // A filename of "" turns saving off even when SAVE_AFTER_EXPANDING is true.
        final boolean saveAfterExpanding = isValidFilename
            && intent.getBooleanExtra(
            "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            false);

        Playlist playlist = null;

        // Checked before any resources are read, so a CANCEL that arrived earlier costs no work.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandable.id);
          return;
        } else if (expandable != null) {
          // If res is null, playlist stays null and the request ends as ERROR_EXPANDING below.
          Resources res = getResources();

          if (res != null) {
            // Stored in the field before building so that CANCEL or onDestroy can cancel it
            // mid-build.
            playlistBuilder = new Playlist.PlaylistBuilder(
                expandable.id,
                expandable.name);
            String[] files = res.getStringArray(
                filesResId);
            String[] titles = res.getStringArray(
                titlesResId);
            String[] descriptions = res
                .getStringArray(descriptionsResId);
            String[] trackTypes = res
                .getStringArray(trackTypesResId);
            // Metadata, id and name come from the current playlist, but none of its tracks do: the
            // new playlist holds only the tracks from the resource arrays.
            playlistBuilder.copyrightOwner = expandable.copyrightOwner;
            playlistBuilder.licenceType = expandable.licenceType;
            playlistBuilder.description = expandable.description;
            playlistBuilder.tags = expandable.tags;
            // build returns null if a cancel arrived during addTracks.
            playlist = playlistBuilder
                .addTracks(files, titles,
                    descriptions,
                    trackTypes)
                .build();
          }
        }

        // A cancelled builder overrides any playlist it produced.
        if (playlistBuilder != null && playlistBuilder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expandableId);
          return;
        }

        if (playlist != null) {
          // AudioService receives the playlist before broadcastPlaylistExpanded makes it current
          // and notifies receivers.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expandableId);
          return;
        }

        // Only reached after a successful expansion, because every failure path above returns.
        if (saveAfterExpanding) {
          // savePlaylist moves the status on to SAVED or ERROR_SAVING and sends its own broadcast,
          // after PLAYLIST_EXPANDED has gone out.
          savePlaylist(playlist, filename);
        }
      } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.SAVE"
          .equals(action)) {
        // A null currentPlaylist, or a null or empty filename, ends as ERROR_SAVING without
        // writing anything.
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current, which an earlier LOAD or EXPAND may have replaced.
        savePlaylist(currentPlaylist,
            intent.getStringExtra(
                "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME"));
      } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Returns null when the load is cancelled, fails, finds no file, or finds a stale file. Only a
   * fresh file becomes a Playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // A new loader for each load, held in the field so that CANCEL and onDestroy can reach it
    // while load runs.
    this.fileLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    try {
      // Taken before loading, so time spent reading the file does not count toward its age.
      long now = System.currentTimeMillis();
      fileLoader.load(this, filename);
      // On cancel the status stays LOADING here, and onHandleIntent then sets CANCELLED_LOADING.
      if (fileLoader.isCancelled()
          || fileLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
        return null;
      }

      // Example: maxAge 86400000 with a file saved two days ago gives fileAge 172800000, which
      // is STALE. A timestamp in the future gives a negative age, also STALE. A maxAge of 0 or
      // less skips the check.
      long fileAge = now - fileLoader.timestamp;
      if (maxAgeMillisecs > 0
          && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
        // A stale file is read but not used: no Playlist is made and AudioService is not told.
        setStatus(PlaylistStatus.STALE);
      } else {
        // Copies the loaded fields and tracks into a new Playlist.
        playlist = new Playlist(fileLoader, this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist now, but currentPlaylist is set only later by
        // broadcastPlaylistLoaded, and only if no cancel came in between.
        AudioService.onPlaylistLoaded(playlist);
      }

    } catch (FileNotFoundException e) {
      // Must come before the IOException catch, since FileNotFoundException is a subclass of it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Checked here because both SAVE and EXPAND pass the filename straight from the intent.
    boolean isValidFilename = filename != null && !"".equals(filename);
    if (playlist == null || !isValidFilename) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Replaces fileLoader, so onDestroy sees SAVING and leaves this loader alone.
    this.fileLoader = new Playlist.PlaylistLoader(playlist);

    try {
      // The loader writes the playlist it was constructed with, under a fresh timestamp, replacing
      // any earlier file of that name.
      fileLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Kept in memory for the broadcasts and persisted for getStatus.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    // The preference file name is the same one getStatus reads.
    SharedPreferences prefs = getSharedPreferences(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit blocks until written; every caller runs on the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. valueOf throws for a stored name that is not
   * a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    // The stored status is replaced only by the next setStatus, so it can outlive the service
    // instance that wrote it.
    SharedPreferences prefs = ctx.getSharedPreferences(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      return PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } else {
      return PlaylistStatus.UNKNOWN;
    }
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  @SuppressWarnings("unused")
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The intent names this class, so it starts this service directly.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.action.LOAD",
        null, context, PlaylistManager.class);
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME", filename);
    // 0 disables the age check, so a file of any age is accepted.
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * A null playlist sends nothing and leaves currentPlaylist unchanged.
   */
  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(
          "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so receivers calling getCurrentPlaylist see this playlist.
      currentPlaylist = playlist;
      intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME",
          filename);
      intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.PLAYLIST_ID",
          playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This is the status at send time, which onHandleIntent and loadPlaylist have already set.
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.STATUS",
        status.name());
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME",
        filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(
          "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Makes the expanded playlist current, so a later SAVE writes it.
      currentPlaylist = playlist;
      intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.PLAYLIST_ID",
          playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME",
        filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(
        "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers must read STATUS to learn which step failed or was cancelled; FILENAME and
    // PLAYLIST_ID are present only when known.
    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.FILENAME",
          filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Shared by actions and broadcasts. The extra keys use a different prefix.
   */
  public static String getActionPrefix() {
    // Example: this prefix followed by action.LOAD is exactly the LOAD action string that
    // onHandleIntent tests for.
    return "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.";
  }

  /**
   * Volatile because it is written on the worker thread and read by onDestroy on the main thread.
   */
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
  /**
   * Set in onStartCommand on the main thread and read on the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and each save; onDestroy and CANCEL mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader fileLoader;
  /**
   * Kept after an expansion ends, and LOAD's cancel check reads it too.
   */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives service instances and is shared by LOAD, EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
}
