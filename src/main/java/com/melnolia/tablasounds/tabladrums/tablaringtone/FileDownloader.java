/*
 * Each request runs on the IntentService worker thread and reports through local broadcasts named
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. Each broadcast copies the request's extras and adds
 * its own. A request first checks the status code and content type, then streams the HTTP body
 * into a .part file beside TO_PATH. The part file is renamed onto TO_PATH only after the whole
 * body is read.
 */
package com.melnolia.tablasounds.tabladrums.tablaringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras back.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TO_PATH"));
        // An existing file is kept unless the request asks to overwrite it.
        if (file.exists() && !intent.getBooleanExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.OVERWRITE", false)) {
            // No DOWNLOADING or PROGRESS broadcast is sent in this case.
            send(result(intent, "DOWNLOADED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        // Written beside the target and renamed at the end, so a failed download leaves no file.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends in ERROR, with the code and message in ERROR_MESSAGE.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.melnolia.tablasounds.tabladrums.tablaringtone.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and receivers get that value in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            long done = 0;
            long reported = 0;
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports at most once per 64 KiB. Example: with full 8192-byte reads, the
                    // eighth read brings done to 65536 and sends PROGRESS.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Always sends a final PROGRESS with the full count, even when less than 64 KiB
            // arrived since the last one.
            broadcastProgress(intent, done, total);
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            // Also reached after a failed rename, so an unrenamed part file is removed; an
            // existing file at TO_PATH is not touched here.
            part.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.ERROR_MESSAGE", e.toString());
            send(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.melnolia.tablasounds.tabladrums.tablaringtone.extra.TOTAL_BYTES", total);
        send(progress);
    }

    private static Intent result(Intent request, String name) {
        Intent intent = new Intent("com.melnolia.tablasounds.tabladrums.tablaringtone.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers can match a broadcast to its
        // request by FROM_URI, TO_PATH or extras of their own.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
