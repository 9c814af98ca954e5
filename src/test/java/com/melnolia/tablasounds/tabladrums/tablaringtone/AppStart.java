/*
 * Manual run that downloads the URL given in the url system property through AudioCacheService
 * under Robolectric. It prints each collected AudioCache broadcast on one line, with its extras in
 * sorted key order. For the DOWNLOADED broadcast it also prints the stored file's size and
 * SHA-256, since the file is gone once the run ends. The run fails only if no DOWNLOADED broadcast
 * arrived.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static com.melnolia.tablasounds.tabladrums.tablaringtone.Host.PREFIX;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.TreeSet;

/**
 * The start: downloads the URL given as -Durl=... through AudioCacheService, as Android would run
 * the app's services, and prints each AudioCache broadcast. Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    Host host = new Host("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ERROR",
        "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DELETED");
    Context context = RuntimeEnvironment.getApplication();
    // Fails unless the manifest declares the service.
    ComponentName cacheService = new ComponentName(context, AudioCacheService.class);
    context.getPackageManager().getServiceInfo(cacheService, 0);
    context.startService(new Intent(PREFIX + "AudioCache.action.START").setComponent(cacheService));
    context.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setComponent(cacheService)
        .putExtra(PREFIX + "extra.FROM_URI", System.getProperty("url")));
    // Stops waiting on either outcome, so a failed download ends the run instead of hanging it.
    host.await(() -> host.last("AudioCache.broadcast.DOWNLOADED") != null || host.last("AudioCache.broadcast.ERROR") != null);

    for (Intent broadcast : host.broadcasts) {
      Bundle extras = broadcast.getExtras();
      // Actions and extra keys are printed without the shared PREFIX to keep the lines short.
      StringBuilder line = new StringBuilder(broadcast.getAction().substring(PREFIX.length()));
      // A TreeSet sorts the keys, so repeated runs print the extras in the same order.
      for (String key : new TreeSet<>(extras.keySet())) {
        line.append(' ').append(key.substring(PREFIX.length())).append('=').append(extras.get(key));
      }
      // Robolectric deletes the app's files when it ends: the size and digest show what was stored.
      if (broadcast.getAction().endsWith(".DOWNLOADED")) {
        byte[] stored = Files.readAllBytes(Paths.get(extras.getString(PREFIX + "extra.TO_PATH")));
        // BigInteger with signum 1 reads the digest as positive, and %064x pads it back to 64 hex
        // digits when it has leading zero bytes.
        line.append(" bytes=").append(stored.length).append(" sha256=")
            .append(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(stored))));
      }
      System.out.println(line);
    }
    // Stops the host before asserting, so a failed assertion does not leave the service running.
    host.stop();
    assertNotNull(host.last("AudioCache.broadcast.DOWNLOADED"));
  }
}
