/*
 * Tests PlaylistManager, a started service, by sending it intents through Host and reading the
 * broadcasts it answers with, along with the status it reports through getStatus. Before each test
 * the current playlist is reset to a one-track playlist, because tests replace it or set it to
 * null. After each test, Host destroys the service and unregisters its receiver. Requests go
 * through result, which clears earlier broadcasts, starts the action and waits for one named
 * reply. The last test checks Playlist.PlaylistLoader directly, without the service.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Full prefix for actions sent to the manager. BROADCAST lacks the package part because Host
   * adds PREFIX itself.
   */
  private static final String ACTION = "com.melnolia.tablasounds.tabladrums.tablaringtone.Audioplayer_1596545650_55adc8eefe.PlaylistManager.";
  private static final String BROADCAST = "Audioplayer_1596545650_55adc8eefe.PlaylistManager.broadcast.";
  /**
   * Prefix shared by the extras in requests and replies, for example EXTRA + "FILENAME" and EXTRA
   * + "STATUS".
   */
  private static final String EXTRA = "com.melnolia.tablasounds.tabladrums.tablaringtone.PlaylistManager.extra.";

  private final Application context = RuntimeEnvironment.getApplication();
  private Host host;

  @Before
  public void record() {
    // Only these five replies are recorded; a reply with any other action never satisfies
    // awaitBroadcast.
    host = new Host(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
        BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    // The playlist is set through a static method, so it outlives a test instance; resetting it
    // here undoes the nulls that earlier tests set.
    PlaylistManager.setCurrentPlaylist(playlist());
  }

  @After
  public void stop() {
    host.stop();
  }

  private static Playlist playlist() {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("tabla", "Tabla loops");
    builder.copyrightOwner = "Melnolia";
    builder.licenceType = "CC-BY";
    builder.description = "Rhythms";
    builder.tags = "tabla,loop";
    // addTracks takes parallel arrays of files, titles, descriptions and types; the last test
    // reads them back in that order as "a.mp3 A First loop".
    return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"loop"})
        .build();
  }

  private Intent result(String action, String name, String filename) throws Exception {
    // Cleared first so that the reply found below belongs to this request and not to an earlier
    // one with the same name.
    host.broadcasts.clear();
    Intent intent = new Intent(ACTION + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    host.start(PlaylistManager.class, intent);
    // If the manager answers with a different broadcast, this waits until await times out with an
    // AssertionError.
    host.awaitBroadcast(BROADCAST + name);
    return host.last(BROADCAST + name);
  }

  private PlaylistStatus status() {
    return PlaylistManager.getStatus(context);
  }

  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    // No request has run yet, so the status is UNKNOWN.
    assertEquals(PlaylistStatus.UNKNOWN, status());
    assertEquals("tabla.json", result("SAVE", "PLAYLIST_SAVED", "tabla.json").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(context.getFileStreamPath("tabla.json").exists());
    assertEquals(PlaylistStatus.SAVED, status());

    // An empty filename answers ERROR with the status ERROR_SAVING.
    assertEquals("ERROR_SAVING", result("SAVE", "ERROR", "").getStringExtra(EXTRA + "STATUS"));
    PlaylistManager.setCurrentPlaylist(null);
    // With no current playlist, even a valid filename gives ERROR_SAVING.
    assertEquals("ERROR_SAVING", result("SAVE", "ERROR", "tabla.json").getStringExtra(EXTRA + "STATUS"));
    // None of these saves leaves the manager reported as loading or expanding.
    assertFalse(PlaylistManager.isLoadingOrExpanding(context));
  }

  @Test
  public void loadTakesFreshFilesOnly() throws Exception {
    result("SAVE", "PLAYLIST_SAVED", "tabla.json");
    // Clearing the current playlist means the loaded playlist can only have come from tabla.json.
    PlaylistManager.setCurrentPlaylist(null);
    assertEquals("tabla", result("LOAD", "PLAYLIST_LOADED", "tabla.json").getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, status());
    assertEquals("Tabla loops", PlaylistManager.getCurrentPlaylist().name);
    // Loading hands the same instance to AudioService.playlist.
    assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

    // Waiting 5 ms makes the file at least 5 ms old, older than the 1 ms MAX_AGE_MILLISECS given
    // below, so the load is refused and the status becomes STALE.
    Thread.sleep(5);
    host.start(PlaylistManager.class, new Intent(ACTION + "action.LOAD")
        .putExtra(EXTRA + "FILENAME", "tabla.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    host.awaitBroadcast(BROADCAST + "PLAYLIST_NOT_LOADED");
    assertEquals(PlaylistStatus.STALE, status());
    host.broadcasts.clear();
    // The intent from createLoadIntent accepts this file, now more than 5 ms old, so the same file
    // loads again.
    host.start(PlaylistManager.class,
        PlaylistManager.createLoadIntent(context, "tabla.json"));
    host.awaitBroadcast(BROADCAST + "PLAYLIST_LOADED");

    // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name gives ERROR
    // with ERROR_LOADING.
    assertEquals("NOT_FOUND", result("LOAD", "PLAYLIST_NOT_LOADED", "missing.json").getStringExtra(EXTRA + "STATUS"));
    assertEquals("ERROR_LOADING", result("LOAD", "ERROR", "").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandAddsTheTablaTracksAndSaves() throws Exception {
    // The four resource arrays supply the tracks, and SAVE_AFTER_EXPANDING makes the manager write
    // expanded.json after expanding.
    Intent intent = new Intent(ACTION + "action.EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.tabla_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.tabla_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.tabla_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.tabla_track_types)
        .putExtra(EXTRA + "FILENAME", "expanded.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    host.start(PlaylistManager.class, intent);
    // Only the save is awaited; the test expects PLAYLIST_EXPANDED to have been recorded by then.
    host.awaitBroadcast(BROADCAST + "PLAYLIST_SAVED");

    assertEquals("tabla", host.last(BROADCAST + "PLAYLIST_EXPANDED")
        .getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist expanded = PlaylistManager.getCurrentPlaylist();
    // The expanded playlist keeps the id, name and licence of the playlist set in record and ends
    // up with 3 tracks, the first titled Teentaal.
    assertEquals(3, expanded.tracks.size());
    assertEquals("Teentaal", expanded.tracks.get(0).title);
    assertEquals("Tabla loops", expanded.name);
    assertEquals("CC-BY", expanded.licenceType);
    assertSame(expanded, AudioService.playlist);
    assertTrue(context.getFileStreamPath("expanded.json").exists());
    assertFalse(PlaylistManager.isExpanding(context));

    PlaylistManager.setCurrentPlaylist(null);
    // With no current playlist and no resource extras, expand answers ERROR_EXPANDING; the null
    // filename is sent as given.
    assertEquals("ERROR_EXPANDING", result("EXPAND", "ERROR", null).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelledManagerAnswersWithCancelled() throws Exception {
    // Host reuses one controller per class, so the LOAD and EXPAND requests below reach the same
    // manager that received CANCEL.
    host.start(PlaylistManager.class, new Intent(ACTION + "action.CANCEL"));
    assertEquals("CANCELLED_LOADING", result("LOAD", "ERROR", "tabla.json").getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_EXPANDING", result("EXPAND", "ERROR", null).getStringExtra(EXTRA + "STATUS"));
    // The reported status matches the latest cancelled request, which is the expand.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
  }

  @Test
  public void saveAndLoadKeepEveryFieldAndTrack() throws Exception {
    // A round trip without the service: save from a loader built on a playlist, load into an empty
    // loader, then build a Playlist from it.
    new Playlist.PlaylistLoader(playlist()).save(context, "round.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "round.json");
    Playlist read = new Playlist(loader, context);

    assertEquals("tabla", read.id);
    assertEquals("Tabla loops", read.name);
    assertEquals("Melnolia", read.copyrightOwner);
    assertEquals("CC-BY", read.licenceType);
    assertEquals("Rhythms", read.description);
    assertEquals("tabla,loop", read.tags);
    Playlist.Track track = read.tracks.get(0);
    // Joining the four track fields checks file, title, description and type in one assertion, in
    // the order addTracks took them.
    assertEquals("a.mp3 A First loop", track.file + " " + track.title + " " + track.description + " " + track.type);
  }
}
