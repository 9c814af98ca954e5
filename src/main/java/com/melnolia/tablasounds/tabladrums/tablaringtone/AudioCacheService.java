/*
 * Keeps the table of downloaded audio files for one named cache file and drives the separate
 * services that download, save, load and update its entries, learning their outcomes through local
 * broadcasts. Requests arrive as start intents or as direct calls through the binder; each starts
 * a worker service whose result broadcast returns to one of four inner receivers, which update the
 * active AudioCacheMap and rebroadcast AudioCache events to the app. The static caches table lets
 * a map be reached by file name from outside the instance. savingFile, loadingFile and pendingLoad
 * block a repeat save or load of the same name and hold a load back until a running save reports.
 * activeDownloads and pendingDownloads count downloads in flight, so the foreground notification
 * is dropped, and a changed cache saved, when the last one ends; lastChangeTime against
 * lastSaveTime decides whether that save is needed.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to track and manage downloaded files.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance and reached only through the static register and find methods;
     * keyed by cache file name and created on the first valid register. It never receives a null
     * key or value, because registerCache skips empty names and removes the entry when given a
     * null map.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver stays null until onCreate registers it and is set back to null in onDestroy,
     * so the null checks keep a repeated onCreate from registering the same receiver twice.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download started, in showForeground, and lowered when a DOWNLOADED,
     * CANCELLED or ERROR outcome is counted; it is clamped at zero, and reaching zero triggers
     * saveIfChanged and removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs whose downloads are in flight; set to null whenever it empties, so every reader checks
     * for null first, as isDownloading does.
     */
    private Set<String> pendingDownloads;
    /**
     * Milliseconds from System.currentTimeMillis: lastChangeTime moves on each status change or
     * adopted load, lastSaveTime only on a confirmed save. Both start at zero, so nothing counts
     * as changed before the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The name being saved and the name being loaded, or an empty string when idle; a result
     * broadcast is acted on only when its FILENAME matches the one stored here.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load requested while a save was running; the saver receiver starts it once that save ends,
     * whatever the outcome.
     */
    private String pendingLoad;
    private StatusListener clientListener;
    /**
     * Set in onCreate; every notifier and receiver here sends and registers through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file whose map is held in cache; it tags every download started and is the
     * fallback when a SAVE_CACHE or LOAD_CACHE intent carries no FILENAME.
     */
    String currentFile;

    /**
     * Attached to every map this service creates or adopts; turns a delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized failure message with the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener =
            (String file, String path, boolean success) -> {
                if (success) {
                    notifyDeleted(file, path);
                } else {
                    notifyErrorMessage(file, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Field initializers run in textual order, so statusListener, declared further down, is still
     * null when this map is built; onCreate attaches it, and replaces the map if it is null or the
     * EMPTY sentinel.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * savingFile and loadingFile become empty only when onCreate registers their receivers.
     */
    public AudioCacheService() {
        currentFile = "";
        pendingLoad = "";
    }

    /**
     * Every map this service creates is built with this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Replaces any earlier listener; null stops forwarding status changes to a client.
     */
    public final void setStatusListener(StatusListener listener) {
        clientListener = listener;
    }

    /**
     * Each bind gets a new binder wrapping this instance, through which clients call the
     * AudioCacheController methods directly.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when a client binds again
     * after all clients had unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Assigned through the class rather than an instance, under the app's private files
        // directory, before any download can compute a target path.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id must match the one
        // buildNotification uses. Low importance and disabled lights, vibration and badge keep the
        // download notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From here on each status change in the active map reaches statusListener, which marks
        // the cache changed and rebroadcasts it.
        cache.statusListener = statusListener;

        if (downloadReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process; each filter
            // lists the outcome actions of one worker service.
            IntentFilter downloadFilter =
                    new IntentFilter("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Dispatches on the intent action; START needs no work beyond the service being created, and
     * an action that matches no branch is ignored. START_NOT_STICKY means Android does not
     * recreate the service after killing it unless new start requests are pending.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.START")) {
        } else if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty, the
            // length check in startSaving drops the save.
            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, only when hasChanged sees a
            // status change newer than the last confirmed save. Example: lastChangeTime 5000 and
            // lastSaveTime 4000 saves, while 4000 and 5000 does not.
            if (!intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCache(file);
            }
        } else if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
            // Same fallback as for saving; an empty result is ignored by startLoading unless a
            // save is running, in which case it is stored as the pending load.
            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            startLoading(file);
        } else if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
            // Missing OVERWRITE and AUTOPLAY extras default to false; the URI goes through
            // startDownload's own empty and duplicate checks.
            boolean overwrite = intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
            // The boolean result is dropped; outcomes reach clients only through the DELETED and
            // ERROR broadcasts.
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no outcome broadcast reaches a service being torn down;
     * the final save then takes the map before its listeners are detached and the field is
     * cleared.
     */
    public void onDestroy() {
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaving registers the map in the static table under currentFile, so it stays
        // reachable by name after cache is cleared below; an unchanged cache is not written.
        saveIfChanged();
        if (cache != null) {
            // Detaching both listeners stops a map that remains in the static table from
            // broadcasting through, or marking changes on, this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every call adds one to the count of downloads in flight and reposts the single foreground
     * notification under the same id.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFile, so nothing happens while currentFile is still empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, cache);
        }
    }

    final void saveCache(String file) {
        startSaving(file, cache);
    }

    /**
     * A null or empty name, a null map, or the name already being saved makes this a no-op; a
     * different name may start while another save is still running. ContextCompat starts the saver
     * as a foreground service from API 26 and with startService below that.
     */
    private void startSaving(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is put in the static table under the name before the saver starts, so
            // findCache returns it for that name.
            registerCache(file, cache);
            intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String file) {
        // While a save runs, the load waits for it in pendingLoad. An empty name or the name
        // already loading is ignored. Loads run through startService, not as foreground services.
        if (savingFile != null && savingFile.length() > 0) {
            pendingLoad = file;
        } else if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            // A load that was deferred and is now starting is no longer pending.
            if (file.equals(pendingLoad)) {
                pendingLoad = "";
            }
        }
    }

    /**
     * A null or empty name does nothing. A null map removes that name's entry; a non-null map
     * replaces whatever was registered under it.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(file, cache);
            } else {
                caches.remove(file);
            }
        }
    }

    /**
     * Returns null for an empty name, before any register call has created the table, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap findCache(String file) {
        AudioCacheMap cache = null;
        if (file != null && file.length() > 0 && caches != null) {
            cache = caches.get(file);
        }
        return cache;
    }

    /**
     * Makes the map registered under file the active one; when none is registered, a new empty map
     * is registered under file and a load is started to fill it. With persistCurrent, the found
     * map's mergeFrom is given the map being replaced, unless both are the same object. Either way
     * the active map is wired to this service's listeners, and currentFile becomes file even
     * though a started load has not finished.
     */
    final void switchFile(String file, boolean persistCurrent) {
        AudioCacheMap cache = findCache(file);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(file, this.cache);
            startLoading(file);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (persistCurrent && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFile = file;
    }

    /**
     * True only when a status change came strictly after the last confirmed save; equal timestamps
     * count as unchanged, and a cancelled or failed save leaves it true.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * ArraySet ignores a URI already present, so the DOWNLOADING broadcast can mark again what
     * startDownload marked.
     */
    private void markDownloading(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isDownloading(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Plain request with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the download is already pending, when the file is cached and present on
     * disk, or when a new download starts; returns false when there is no map, the URI is empty,
     * or the network is unavailable, and in those cases no state changes.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (isDownloading(uri)) {
            success = true;
        } else {
            if (cache != null && uri != null && uri.length() > 0) {
                if (!overwrite && cache.isCached(uri)) {
                    // No need to download - but first make sure the file is really there
                    String path = cache.getFilePath(uri);
                    File file = new File(path);
                    // If the cached entry's file is missing from disk, control falls through and
                    // the URI is downloaded again.
                    if (file.exists()) {
                        cache.setStatus(uri, CacheItem.Status.READY);
                        notifyAlreadyInCache(uri, path);
                        success = true;
                        return success;
                    }
                }

                if (NetworkUtil.isAvailable()) {
                    // QUEUED is set before anything else, so the status change is broadcast before
                    // the downloader is started.
                    cache.setStatus(uri, CacheItem.Status.QUEUED);
                    File cacheDirectory = new File(cache.getDirectory());
                    // mkdirs returns false without error when the directory already exists, so its
                    // result is not checked.
                    cacheDirectory.mkdirs();
                    String fileName = cache.createFileName(uri);
                    // The generated name is stored on the entry first so that getFilePath below
                    // resolves to the target inside the cache directory.
                    cache.setFileName(uri, fileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI", uri);
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH", cache.getFilePath(uri));
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the cache file active now; at completion the receiver
                    // compares it with currentFile to decide whether the result goes to the active
                    // map or, through the updater, to another file.
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The shared builder still holds the text of the last PROGRESS update, so it
                    // is cleared first. Every download started raises activeDownloads by one
                    // through showForeground.
                    NotificationCompat.Builder notificationBuilder = buildNotification();
                    notificationBuilder.setContentText("");
                    showForeground(notificationBuilder.build());
                    // The foreground notification is posted before the downloader starts, and the
                    // URI is marked pending last.
                    startService(intent);
                    markDownloading(uri);
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Local broadcast with the source URI and the saved path; only receivers registered in this
     * process through LocalBroadcastManager get it.
     */
    final void notifyDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so clients can
     * tell that no download ran.
     */
    private void notifyAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded map is adopted, or after a merge-and-delete load was folded into the
     * active map.
     */
    final void notifyLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or a load of the named file was cancelled; both use the same action.
     */
    final void notifyCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI", uri);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with an empty FILE extra and no ERROR_MESSAGE, for outcomes that bring no
     * message of their own.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as notifyError but with a message; for delete failures FILE holds the URI
     * rather than a cache file name.
     */
    final void notifyErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a true flag under notfound_ followed by the file name in the private
     * AudioCacheService preferences; apply writes to disk asynchronously, and an empty name writes
     * nothing.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Created once and reused, so the text and progress set by one PROGRESS broadcast stay until
     * overwritten. It uses the channel id created in onCreate; ongoing keeps it from being swiped
     * away, and only its first post alerts.
     */
    private NotificationCompat.Builder buildNotification() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Goes ahead only with a map, a non-empty URI, an available network and a cached entry, and
     * then returns true at once, although the delete itself runs later on FileDeleteTask and may
     * still fail. A file already missing is marked uncached and READY straight away without a
     * broadcast, and an empty path changes nothing but still returns true.
     */
    public final boolean deleteCachedFile(String uri) {
        // The background delete reports to the map it was asked of, even after a switch or destroy.
        final AudioCacheMap cache = this.cache;
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtil.isAvailable()
                && cache.isCached(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the captured map is marked uncached and READY before DELETED is
                    // sent; on failure the entry stays cached and the ERROR message names the
                    // path.
                    FileDeleteTask task = new FileDeleteTask((boolean deleted) -> {
                        if (deleted) {
                            cache.setCached(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                            notifyDeleted(uri, path);
                        } else {
                            notifyErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            success = true;
        }

        return success;
    }

    /**
     * Like the accessors below, this falls back to a neutral value, an empty string here, while
     * cache is null, as it is after onDestroy.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * With no map, CacheItem.empty() is returned in place of null.
     */
    public final CacheItem getItem(String uri) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(uri);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isTracked(String uri) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.isTracked(uri);
        }
        return tracked;
    }

    public final boolean isCached(String uri) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.isCached(uri);
        }
        return tracked;
    }

    /**
     * Keeping an entry is the same as marking it cached in the map.
     */
    public final void setKeep(String uri, boolean keep) {
        if (cache != null) {
            cache.setCached(uri, keep);
        }
    }

    /**
     * These setters do nothing while cache is null.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    public final String getFilePath(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.getFilePath(uri);
        }
        return path;
    }

    public final String getFileName(String uri) {
        String name = "";
        if (cache != null) {
            name = cache.getFileName(uri);
        }
        return name;
    }

    /**
     * Handles the downloader's outcomes. A broadcast changes the active map only if it was tagged
     * with currentFile or its URI is already tracked there, so a download for another file does
     * not add entries to this map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was a and finishing after a switch to
            // b gives active false, so its DOWNLOADED result is also forwarded to the updater
            // under a.
            boolean active = (file != null && file.equals(currentFile));

            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (active || cache.isTracked(uri))) {
                    String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    markDownloading(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH", path);
                    // Rebroadcast to the app as the AudioCache DOWNLOADING action with the same
                    // URI and path.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (active || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH");
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires only when it was requested and a PendingIntent came with
                        // it; a PendingIntent that has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI leaves pendingDownloads, because isDownloading
                        // would be false afterwards; a download for another file that was never
                        // marked here is not counted.
                        boolean completed = (active || isDownloading(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(uri, path);
                        // Example: two downloads running give a count of 2; the first completion
                        // leaves 1, the second reaches 0, which saves a changed cache and removes
                        // the notification through stopForeground(true).
                        if (completed) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!active) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH");
                        // All three values must be non-empty. The downloader's extras are copied,
                        // then the file name, KEY and PATH are set explicitly; a tracked URI from
                        // another file passes through both the block above and this one.
                        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updater = new Intent(
                                    "com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUDIO_CACHE_FILENAME", file);
                            updater.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.KEY", uri);
                            updater.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                // Returning here keeps a DOWNLOADED broadcast from being tested against the
                // actions below.
                return;
            }

            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (active || cache.isTracked(uri))) {
                    long downloadedBytes =
                            intent.getLongExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.PROGRESS_BYTES", 0);
                    long totalBytes =
                            intent.getLongExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        // The part after the last slash, or after the last backslash if there is
                        // no slash, becomes the notification text; for example
                        // /files/audio_cache/tabla1.mp3 gives tabla1.mp3, and a path with neither
                        // separator is shown whole.
                        int fileNameIndex = path.lastIndexOf('/');
                        if (fileNameIndex < 0) {
                            fileNameIndex = path.lastIndexOf('\\');
                        }
                        if (fileNameIndex >= 0) {
                            fileName = path.substring(fileNameIndex + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    NotificationCompat.Builder notificationBuilder = buildNotification();
                    notificationBuilder.setContentText(fileName);
                    // Byte counts are cast to int for the progress bar, with the total as its
                    // maximum; posting under the foreground notification's id updates it in place.
                    notificationBuilder.setProgress((int) totalBytes, (int) downloadedBytes, false);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (active || cache.isTracked(uri))) {
                    // The entry is marked CANCELLED in either case; only a download for the active
                    // file or one still pending here lowers the count.
                    cache.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (active || isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (active || cache.isTracked(uri))) {
                    cache.setStatus(uri, CacheItem.Status.ERROR);
                    // A downloader message is forwarded with the URI as FILE; without one the
                    // generic error is sent.
                    String errorMessage = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILE", uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        notifyError();
                    }
                    // Counted down exactly as a cancellation is.
                    if (active || isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the saver's outcomes, acting only when the file matches savingFile, so results of an
     * older save are ignored. Each outcome clears savingFile and then starts any load that
     * startLoading deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime, so after a cancel or an error
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // savingFile is already empty here, so startLoading starts the deferred
                        // load rather than deferring it again.
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    notifyCancelled(file);
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's outcomes; LOADED either adopts the loaded map for the active file or,
     * with MERGE_AND_DELETE, folds another file's map into the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // A merge-and-delete load folds a different file into the active one instead
                    // of switching to it: the map loaded under file receives the active map
                    // through mergeFrom, becomes active, and is registered under currentFile; the
                    // source file is then deleted, flagged not found and removed from the table.
                    if (intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
                        if (!file.equals(currentFile)) {
                            AudioCacheMap cache = findCache(file);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                registerCache(currentFile, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs only if that file exists.
                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask((boolean success) -> {
                                        // Result is ignored; the merged cache file is only cleaned up
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, file);
                                // caches cannot be null here, because findCache has just returned
                                // a map from it.
                                caches.remove(file);
                                found = true;
                            }
                        }
                        if (found) {
                            // Marking a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // A normal load of the active file adopts its map through switchFile,
                        // which passes the map held meanwhile to mergeFrom, and marks a change so
                        // the merged result will be saved.
                        switchFile(file, true);
                        if (file.equals(pendingLoad)) {
                            pendingLoad = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    notifyCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                // For a merge-and-delete load a missing file is only flagged not found, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped; other errors are reported only
                // if they match the load in progress.
                if (!intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcomes for downloads forwarded while another file was active. Only
     * URIs still pending here change the download count, and CANCELLED and ERROR send nothing to
     * clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.PATH");
                    if (intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; a URI still pending also lowers the
                    // count, just as in the downloader receiver.
                    if (isDownloading(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(uri, path);
                    }
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every status change from the active map marks the cache changed, is rebroadcast as
     * STATUS_CHANGE with the status name and the URI, and is passed on to the client set through
     * setStatusListener, if there is one.
     */
    private AudioCacheController.StatusListener statusListener =
            new AudioCacheController.StatusListener() {
                @Override
                public final void onStatusChanged(String uri, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCache.broadcast.STATUS_CHANGE");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILE", uri);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (clientListener != null) {
                        clientListener.onStatusChanged(uri, status);
                    }
                }
            };
}
