/*
 * Tests AudioCacheService against a local HTTP server. It covers the notification channel,
 * handling FileDownloader broadcasts, downloads with autoplay and foreground state, refused
 * downloads, deletes, and the controller a bound client gets. It ends with AudioCacheMap on its
 * own: least-recently-used eviction and merging. Results are read from the broadcasts that Host
 * collects and from the service's map and cache directory.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static com.melnolia.tablasounds.tabladrums.tablaringtone.Host.PREFIX;
import static com.melnolia.tablasounds.tabladrums.tablaringtone.Host.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Body that the server returns for downloads, compared byte for byte with the stored file.
   */
  private static final byte[] AUDIO = "tabla audio bytes".getBytes();

  private final Context context = RuntimeEnvironment.getApplication();
  private Host host;
  private HttpServer server;
  private AudioCacheService service;

  @Before
  public void startService() throws Exception {
    host = new Host("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
        "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE");
    server = Host.serve(AUDIO);
    service = host.start(AudioCacheService.class, action("START"));
  }

  @After
  public void stop() {
    host.stop();
    server.stop(0);
  }

  @Test
  public void startMakesTheChannelAndListensToTheDownloader() throws Exception {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(manager.getNotificationChannel("audio_cache"));

    // A downloader ERROR broadcast sent by hand, which the service turns into its own ERROR
    // broadcast and an ERROR status for that uri.
    Intent error = new Intent(PREFIX + "FileDownloader.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(PREFIX + "extra.FROM_URI", "http://example.invalid/a.mp3")
        .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "")
        .putExtra(PREFIX + "extra.ERROR_MESSAGE", "broken");
    android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(error);
    host.awaitBroadcast("AudioCache.broadcast.ERROR");
    assertEquals(CacheItem.Status.ERROR, service.getItem("http://example.invalid/a.mp3").status);
  }

  @Test
  public void downloadLandsInTheCacheAndPlays() throws Exception {
    String uri = Host.url(server, "/tabla.mp3");
    // An immutable broadcast with action "play", which the service sends once an autoplay download
    // is done.
    PendingIntent play = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    host.start(AudioCacheService.class, action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
        .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
    host.awaitBroadcast("AudioCache.broadcast.DOWNLOADED");

    Intent done = host.last("AudioCache.broadcast.DOWNLOADED");
    assertEquals(uri, done.getStringExtra(PREFIX + "extra.FROM_URI"));
    File file = new File(done.getStringExtra(PREFIX + "extra.TO_PATH"));
    // The file is written directly inside the cache directory and keeps the .mp3 suffix of the
    // URL.
    assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
    assertTrue(file.getName().endsWith(".mp3"));
    assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    // The download ran in the foreground under this notification id and left the foreground when
    // it ended.
    assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isForegroundStopped());

    // A second request for a cached uri is accepted, but it only reports ALREADY_IN_CACHE with the
    // same path.
    assertTrue(bind().requestDownload(uri));
    host.awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE");
    assertEquals(file.getPath(), host.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @SuppressWarnings("unchecked")
  private AudioCacheController bind() {
    // onBind returns a ServiceBinder wrapping the service, and the test uses the service through
    // its AudioCacheController methods.
    return ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
  }

  @Test
  public void refusedDownloadsEndInErrorAndLeaveNoFile() throws Exception {
    AudioCacheController controller = bind();
    // Two kinds of refusal: a 404 for the missing path, and a text/html content type for the page.
    for (String path : new String[] {"/missing.mp3", "/page.html"}) {
      String uri = Host.url(server, path);
      host.broadcasts.clear();
      assertTrue(controller.requestDownload(uri));
      host.awaitBroadcast("AudioCache.broadcast.ERROR");
      assertEquals(CacheItem.Status.ERROR, controller.getItem(uri).status);
      assertFalse(controller.isCached(uri));
      Intent error = host.last("AudioCache.broadcast.ERROR");
      assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
      String message = error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
      assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
    }
    // Neither refused download leaves a file in the cache directory.
    assertEquals(0, new File(controller.getCacheDirectory()).list().length);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    String uri = "http://example.invalid/keherwa.mp3";
    File file = cacheFile(uri, "keherwa.mp3");

    host.start(AudioCacheService.class, action("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
    host.awaitBroadcast("AudioCache.broadcast.DELETED");
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
    // After a delete the entry is still tracked, but with status READY and no longer cached.
    assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    assertEquals(file.getPath(), host.last("AudioCache.broadcast.DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));

    // A delete that ends after a switch to another cache file updates the map it began in.
    String other = "http://example.invalid/rupak.mp3";
    File otherFile = cacheFile(other, "rupak.mp3");
    // The map is captured before the switch, since the delete must update this map and not the new
    // one.
    AudioCacheMap began = service.cache;
    assertTrue(bind().deleteCachedFile(other));
    service.switchFile("after-delete", false);
    host.broadcasts.clear();
    host.awaitBroadcast("AudioCache.broadcast.DELETED");
    assertFalse(otherFile.exists());
    assertFalse(began.isCached(other));
    assertFalse(service.isTracked(other));
  }

  /**
   * Puts an empty file in the cache directory and marks its entry as downloaded and cached, with
   * no download needed.
   */
  private File cacheFile(String uri, String name) throws Exception {
    File file = new File(service.getCacheDirectory(), name);
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    service.cache.setFileName(uri, name);
    service.cache.setCached(uri, true);
    service.cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
    return file;
  }

  @Test
  public void boundClientTracksEntriesAndHearsStatusChanges() throws Exception {
    String uri = "http://example.invalid/dadra.mp3";
    AudioCacheController controller = bind();
    List<CacheItem.Status> heard = new ArrayList<>();
    controller.setStatusListener((String changed, CacheItem.Status status) -> heard.add(status));

    assertFalse(controller.isTracked(uri));
    assertEquals("", controller.getFilePath(uri));
    controller.setStatus(uri, CacheItem.Status.QUEUED);
    controller.setProgressAndStatus(uri, 40, CacheItem.Status.DOWNLOADING);
    controller.setProgress(uri, 60);
    // setKeep is what makes isCached true here, as no file was downloaded.
    controller.setKeep(uri, true);
    assertTrue(controller.isTracked(uri));
    assertTrue(controller.isCached(uri));
    assertEquals(60, controller.getItem(uri).progress);
    assertEquals(CacheItem.Status.DOWNLOADING, controller.getItem(uri).status);
    service.cache.setFileName(uri, "dadra.mp3");
    assertEquals("dadra.mp3", controller.getFileName(uri));
    assertEquals(new File(controller.getCacheDirectory(), "dadra.mp3").getPath(), controller.getFilePath(uri));

    // Only the two status changes, QUEUED then DOWNLOADING, are broadcast, and the listener hears
    // the same two.
    host.await(() -> host.broadcasts.size() == 2);
    assertEquals("DOWNLOADING", host.last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
    assertEquals(2, heard.size());
  }

  @Test
  public void fullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
    List<String> deleted = new ArrayList<>();
    // The capacity is 2, and the listener records each eviction as the uri and whether the delete
    // succeeded.
    AudioCacheMap map = new AudioCacheMap(2, (String uri, String path, boolean success) -> deleted.add(uri + " " + success));
    File file = new File(service.getCacheDirectory(), "a.mp3");
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    map.setFileName("a", "a.mp3");
    map.setCached("b", true);
    // Reading 'a' makes it the most recently used, so adding 'c' evicts 'b'.
    map.isCached("a");
    map.setCached("c", true);
    assertFalse(map.isTracked("b"));

    // Adding 'd' evicts 'a', now the least recent. Its file is deleted and the listener gets "a
    // true", while the evicted 'b' added no entry to the list.
    map.setCached("d", true);
    host.await(() -> deleted.size() == 1);
    assertEquals("a true", deleted.get(0));
    assertFalse(file.exists());
    assertFalse(map.isTracked("a"));
    assertTrue(map.isTracked("c") && map.isTracked("d"));
  }

  @Test
  public void mergeFromReplacesEntriesOfTheSameUri() {
    AudioCacheMap current = new AudioCacheMap(10, null);
    current.setFileName("a", "old.mp3");
    current.setFileName("b", "b.mp3");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setFileName("a", "new.mp3");
    other.setStatus("c", CacheItem.Status.DOWNLOADED);

    // Entries from 'other' replace those with the same uri, entries only in 'current' stay, and
    // new ones are added.
    current.mergeFrom(other);
    assertEquals("new.mp3", current.getFileName("a"));
    assertEquals("b.mp3", current.getFileName("b"));
    assertEquals(CacheItem.Status.DOWNLOADED, current.getItem("c").status);
  }
}
