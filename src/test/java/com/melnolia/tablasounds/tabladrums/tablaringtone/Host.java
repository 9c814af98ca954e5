/*
 * A test helper that drives the app's services the way the system would and collects what they
 * broadcast. start keeps one Robolectric ServiceController per service class, so a second start of
 * the same class delivers a new command to the same instance. await repeatedly idles the main
 * looper and starts every service the app asked for, until a condition holds or about ten seconds
 * pass. Each test must call stop so that the services are destroyed and the receiver is
 * unregistered. serve and url provide a loopback HTTP server for code that fetches audio.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: runs each service that the app starts, with
 * the intent it was started with, and records the app's local broadcasts.
 */
final class Host {
  /**
   * last compares against PREFIX + action, so it must be given the same short name that was passed
   * to the constructor.
   */
  static final String PREFIX = "com.melnolia.tablasounds.tabladrums.tablaringtone.";

  /**
   * Matching broadcasts in arrival order; tests clear it between requests so that last cannot
   * return an older reply.
   */
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Insertion order makes stop destroy services in the order they were first started. destroy
   * removes an entry, so the next start of that class builds a fresh instance.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  /**
   * Incremented before each startCommand, so start ids run 1, 2, 3 across all services of this
   * Host.
   */
  private int startId;
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  /**
   * Records the broadcasts of these actions, named without the package prefix.
   */
  Host(String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(PREFIX + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
  }

  /**
   * Starts the service with the intent: a running one gets it, as on Android.
   */
  <T extends Service> T start(Class<T> type, Intent intent) {
    @SuppressWarnings("unchecked")
    ServiceController<T> controller = (ServiceController<T>) services.get(type);
    if (controller == null) {
      controller = Robolectric.buildService(type, intent).create();
      services.put(type, controller);
    }
    // withIntent swaps in this start's intent before onStartCommand runs with flags 0 and the next
    // start id; get returns the service instance.
    return controller.withIntent(intent).startCommand(0, ++startId).get();
  }

  /**
   * An AudioCacheService action, named without the package prefix.
   */
  static Intent action(String name) {
    return new Intent(PREFIX + "AudioCache.action." + name);
  }

  void destroy(Class<? extends Service> type) {
    // With the controller removed, a later start of this class creates a new service, and stop
    // will not destroy this one a second time.
    services.remove(type).destroy();
  }

  /**
   * Runs the services that the app starts and delivers what they send until the condition holds.
   */
  void await(BooleanSupplier condition) throws Exception {
    // At most 1000 rounds, each with a 10 ms sleep, so roughly ten seconds plus the work done
    // before it fails with an AssertionError.
    for (int i = 0; i < 1000; i++) {
      // Idling runs the work posted to the main thread, including LocalBroadcastManager's delivery
      // to the recorder.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      // Robolectric only records startService calls, so each recorded intent is handed to start
      // here. Services those services start are picked up by the same loop. Each recorded intent
      // must name its component class.
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
        start(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started);
      }
      if (condition.getAsBoolean()) {
        return;
      }
      // The pause gives background threads time to make progress before the next check.
      Thread.sleep(10);
    }
    throw new AssertionError("timed out");
  }

  void awaitBroadcast(String action) throws Exception {
    await(() -> last(action) != null);
  }

  Intent last(String action) {
    // Scans from the end so the newest matching broadcast wins; returns null when none has
    // arrived.
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(PREFIX + action)) {
        return broadcasts.get(i);
      }
    }
    return null;
  }

  /**
   * Destroys what was started, so that no receiver outlives its test.
   */
  void stop() {
    // Only services still held are destroyed here; any passed to destroy were already removed.
    for (ServiceController<? extends Service> service : services.values()) {
      service.destroy();
    }
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
  }

  /**
   * Serves bytes as audio under /tabla.mp3 and as a page under /page.html on this machine.
   */
  static HttpServer serve(byte[] audio) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Any other path is answered with 404.
      int code = path.equals("/tabla.mp3") || path.equals("/page.html") ? 200 : 404;
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
      // For a 200 the length is the audio size, and both paths send the same bytes. A length of -1
      // tells HttpServer that the 404 has no body.
      exchange.sendResponseHeaders(code, code == 200 ? audio.length : -1);
      if (code == 200) {
        OutputStream body = exchange.getResponseBody();
        body.write(audio);
      }
      // Closing ends this response only; the server keeps running until the caller stops it.
      exchange.close();
    });
    server.start();
    return server;
  }

  static String url(HttpServer server, String path) {
    // Joins the loopback address, the port the system chose and the given path.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
