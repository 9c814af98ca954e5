/*
 * Works on the IntentService worker thread, one request at a time. It parses the stored cache file
 * into a fresh map, hands that map to AudioCacheService, and reports the outcome as a local
 * broadcast whose action ends in LOADED, ERROR or FILE_NOT_FOUND.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String file = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME");
        File stored = getFileStreamPath(file);
        String result = "FILE_NOT_FOUND";
        if (stored.exists()) {
            try {
                // The new map has no delete listener, so files it evicts while reading are deleted
                // without any report.
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.readFrom(stored);
                // Reached only when the whole file parsed; a partial read throws first, and then
                // nothing is registered.
                AudioCacheService.registerCache(file, cache);
                result = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.melnolia.tablasounds.tabladrums.tablaringtone.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FILENAME", file);
        // MERGE_AND_DELETE is only passed back to the receivers; nothing here acts on it.
        broadcastIntent.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
