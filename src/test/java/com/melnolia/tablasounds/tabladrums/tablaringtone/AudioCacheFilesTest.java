/*
 * Tests how AudioCacheService keeps its AudioCacheMap in app files. It covers saving under a name
 * or only when changed, switching and loading files, merging one file into another, and saving
 * after a download ends or when the service is destroyed. Each test starts the service, gets its
 * instance from Host and watches the save, load, error and download broadcasts. Files are checked
 * by reading them back into a fresh map.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static com.melnolia.tablasounds.tabladrums.tablaringtone.Host.PREFIX;
import static com.melnolia.tablasounds.tabladrums.tablaringtone.Host.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private Host host;
  private AudioCacheService service;
  private HttpServer server;

  @Before
  public void startService() throws Exception {
    // Local HTTP server, given a three-byte body, that the download tests fetch from.
    server = Host.serve(new byte[] {1, 2, 3});
    host = new Host("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR",
        "AudioCache.broadcast.DOWNLOADED");
    service = host.start(AudioCacheService.class, action("START"));
  }

  @After
  public void stop() {
    host.stop();
    server.stop(0);
  }

  /**
   * Reads an app file into a new map of capacity 10 with no deletion listener, to check what a
   * save actually wrote.
   */
  private AudioCacheMap stored(String name) throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.readFrom(context.getFileStreamPath(name));
    return map;
  }

  private void change(String uri, CacheItem.Status status) throws InterruptedException {
    // A short pause keeps each change apart in time from the save or switch before it.
    Thread.sleep(5);
    service.setStatus(uri, status);
  }

  @Test
  public void saveCacheWritesNamedAndCurrentFiles() throws Exception {
    change("teentaal", CacheItem.Status.DOWNLOADED);
    // FILENAME picks the target file, and the SAVED broadcast carries that same name back.
    host.start(AudioCacheService.class, action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "named"));
    host.awaitBroadcast("AudioCache.broadcast.SAVED");
    assertEquals("named", host.last("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
    assertEquals(CacheItem.Status.DOWNLOADED, stored("named").getItem("teentaal").status);

    // The switch with false reads nothing and, as the assertion below shows, writes nothing
    // either.
    service.switchFile("current", false);
    Intent ifChanged = action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
    host.start(AudioCacheService.class, ifChanged);
    // Nothing changed since the named save, so ONLY_IF_CHANGED must leave the current file
    // unwritten.
    host.await(() -> true);
    assertFalse(context.getFileStreamPath("current").exists());

    // A single new change is enough to make the ONLY_IF_CHANGED save write the file.
    change("keherwa", CacheItem.Status.QUEUED);
    host.start(AudioCacheService.class, ifChanged);
    host.await(() -> context.getFileStreamPath("current").exists());
    assertEquals(CacheItem.Status.QUEUED, stored("current").getItem("keherwa").status);
  }

  @Test
  public void switchingFilesLoadsSavedEntriesAndKeepsNewOnes() throws Exception {
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.setCached("teentaal", true);
    saved.writeTo(context.getFileStreamPath("kept"));

    // With true the switch loads 'kept'. The change made next, before LOADED arrives, must
    // survive, so loading adds entries instead of replacing the map.
    service.switchFile("kept", true);
    change("keherwa", CacheItem.Status.QUEUED);
    host.awaitBroadcast("AudioCache.broadcast.LOADED");
    assertTrue(service.isCached("teentaal"));
    assertEquals(CacheItem.Status.QUEUED, service.getItem("keherwa").status);

    // Cleared so that the next wait needs a new LOADED broadcast and cannot match the earlier one.
    host.broadcasts.clear();
    // Without FILENAME the load reads the current file again and still keeps the entry that was
    // added only in memory.
    host.start(AudioCacheService.class, action("LOAD_CACHE"));
    host.awaitBroadcast("AudioCache.broadcast.LOADED");
    assertTrue(service.isCached("teentaal") && service.isTracked("keherwa"));

    // Loading a file that does not exist reports ERROR instead of LOADED.
    host.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "absent"));
    host.awaitBroadcast("AudioCache.broadcast.ERROR");
  }

  @Test
  public void loadWaitsForTheRunningSave() throws Exception {
    change("teentaal", CacheItem.Status.DOWNLOADED);
    host.start(AudioCacheService.class, action("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "pending"));
    host.start(AudioCacheService.class, action("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "pending"));
    List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    // Only the saver has started, so the load of the same file is held back until the save ends.
    assertEquals(1, started.size());
    assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

    // The loader registers the map it read in place of the one that was saved.
    host.await(() -> AudioCacheService.findCache("pending") != service.cache);
    // The loaded map has the saved status, which shows that the load read the file after the save
    // finished.
    assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheService.findCache("pending").getItem("teentaal").status);
  }

  @Test
  public void savesWhenTheLastDownloadEndsAndWhenDestroyed() throws Exception {
    String uri = Host.url(server, "/tabla.mp3");
    // With false, no file is loaded, and 'auto' is the file that the automatic saves write to.
    service.switchFile("auto", false);
    service.requestDownload(uri);
    // The SAVED broadcast comes after the only download ends, without any SAVE_CACHE request.
    host.awaitBroadcast("AudioCache.broadcast.SAVED");
    assertTrue(stored("auto").isCached(uri));

    change(uri, CacheItem.Status.READY);
    // Destroying the service saves the map once more, so the READY status set just before must
    // reach the file.
    host.destroy(AudioCacheService.class);
    // A missing or half-written file makes statusIn return null, so the wait goes on until the new
    // status can be read.
    host.await(() -> context.getFileStreamPath("auto").length() > 0
        && statusIn("auto", uri) == CacheItem.Status.READY);
  }

  /**
   * Returns null on any read failure, so that it can be called in a wait condition without
   * throwing.
   */
  private CacheItem.Status statusIn(String file, String uri) {
    try {
      return stored(file).getItem(uri).status;
    } catch (Exception e) {
      return null;
    }
  }

  @Test
  public void mergeLoadFoldsAnotherFileIntoTheCurrentOne() throws Exception {
    service.switchFile("main", false);
    change("keherwa", CacheItem.Status.QUEUED);
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setCached("teentaal", true);
    other.writeTo(context.getFileStreamPath("other"));

    // The loader is started on its own with MERGE_AND_DELETE, which folds 'other' into the current
    // map and then deletes the 'other' file.
    host.start(AudioCacheLoader.class, new Intent().putExtra(PREFIX + "extra.FILENAME", "other")
        .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
    host.await(() -> host.last("AudioCache.broadcast.LOADED") != null && !context.getFileStreamPath("other").exists());
    assertEquals("other", host.last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
    assertTrue(service.isCached("teentaal") && service.isTracked("keherwa"));
    // The merged file is no longer registered, and 'main' still maps to the same map object the
    // service uses.
    assertNull(AudioCacheService.findCache("other"));
    assertSame(service.cache, AudioCacheService.findCache("main"));
  }

  @Test
  public void downloadForAnEarlierFileIsRecordedThere() throws Exception {
    String uri = Host.url(server, "/tabla.mp3");
    service.switchFile("first", false);
    service.requestDownload(uri);
    // The switch happens while the download is still running.
    service.switchFile("second", false);
    host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
    String path = host.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
    // The finished download is recorded in the map it began in and saved to 'first' with its path,
    // and the new current map does not track it.
    assertTrue(stored("first").isCached(uri));
    assertEquals(path, stored("first").getFilePath(uri));
    assertFalse(service.isTracked(uri));
  }

  @Test
  public void mapRoundTripKeepsEveryField() throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setFileName("teentaal", "a.mp3");
    map.setCached("teentaal", true);
    map.setProgressAndStatus("teentaal", 70, CacheItem.Status.DOWNLOADING);
    // An entry with only a status set must come back from the file as not cached.
    map.setStatus("keherwa", CacheItem.Status.ERROR);
    File file = context.getFileStreamPath("round");
    map.writeTo(file);

    AudioCacheMap read = stored("round");
    CacheItem item = read.getItem("teentaal");
    assertEquals("a.mp3", item.fileName);
    assertTrue(item.cached);
    assertEquals(70, item.progress);
    assertEquals(CacheItem.Status.DOWNLOADING, item.status);
    assertEquals(CacheItem.Status.ERROR, read.getItem("keherwa").status);
    assertFalse(read.isCached("keherwa"));
  }
}
