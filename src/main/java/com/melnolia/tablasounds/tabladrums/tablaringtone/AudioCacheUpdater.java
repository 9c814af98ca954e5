/*
 * Handles only the SET_DOWNLOADED action. It marks one key as downloaded, under the file name
 * taken from PATH, in the map for the given cache file, then writes that map back to the file. It
 * uses the map AudioCacheService has registered if there is one; otherwise it reads the stored
 * file, or starts empty if there is none. The outcome goes out as a local broadcast ending in
 * SAVED or ERROR.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the same foreground notification and id as AudioCacheSaver, shown before the
        // request is queued.
        startForeground(1, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.KEY");
        String path = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.PATH");
        String result = "ERROR";
        try {
            File stored = getFileStreamPath(file);
            AudioCacheMap cache = AudioCacheService.findCache(file);
            if (cache == null) {
                // A map built here is never registered and has no listeners, so the status change
                // below is reported to no one.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (stored.exists()) {
                    cache.readFrom(stored);
                }
            }
            // Only the last part of PATH is stored, and pathOf later joins it to the shared
            // directory. Example: a PATH ending in /cache/ab12.mp3 stores ab12.mp3.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written even when the file did not exist before, which creates it.
            cache.writeTo(stored);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them) go back with
        // the result.
        Intent broadcastIntent = new Intent("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
