/*
 * On its worker thread, looks up the map AudioCacheService holds under the given file name and
 * writes it to the app file of the same name. It then broadcasts an action ending in SAVED or
 * ERROR, with the file name attached. The service moves to the foreground before each request is
 * queued.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service started through startForegroundService, which must be in the
     * foreground at once.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent; AudioCacheUpdater uses the same
        // notification id, 1.
        startForeground(1, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
        // With no registered map there is nothing to write: the result stays ERROR and the file is
        // left unchanged.
        AudioCacheMap cache = AudioCacheService.findCache(file);
        String result = "ERROR";
        if (cache != null) {
            try {
                // writeTo truncates and rewrites the whole file while holding the map's lock.
                cache.writeTo(getFileStreamPath(file));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
