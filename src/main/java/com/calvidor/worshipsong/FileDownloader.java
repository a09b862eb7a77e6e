/*
 * Runs as an IntentService, so download requests are handled one at a time on a worker thread.
 * Cancels are noted at once on the main thread in a shared concurrent set. Each request passes
 * through onHandleIntent: a pending cancel, an existing target or a failed HTTP or content-type
 * check ends it early. Otherwise copy streams the body into a .part file beside the target, which
 * is then renamed into place. Status goes out as local broadcasts named BROADCAST_PREFIX plus a
 * state, each carrying the request's extras.
 */
package com.calvidor.worshipsong;

import android.app.IntentService;
import android.content.Context;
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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another. A CANCEL request for a uri
 * stops its running or queued download. Every broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.calvidor.worshipsong.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.calvidor.worshipsong.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.calvidor.worshipsong.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.calvidor.worshipsong.extra.TO_PATH";
    /**
     * Limits PROGRESS broadcasts to one per 250 ms. Because lastProgress starts at 0, the first
     * chunk always reports.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Uris whose cancel arrived and was not yet taken by their download.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Flagged here, on the main thread, so that a running download sees it at once.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.add(String.valueOf(intent.getStringExtra(EXTRA_FROM_URI)));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // String.valueOf turns a missing uri into the text "null", so a cancel and a download that
        // both lack one still match.
        String uri = String.valueOf(intent.getStringExtra(EXTRA_FROM_URI));
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // No download of this uri came after the cancel in the queue.
            cancelled.remove(uri);
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // The body goes to this .part file, so the target never holds a partial download.
        File part = new File(target.getPath() + ".part");
        // A cancel that arrived before this request ran takes effect here and uses up the flag.
        if (cancelled.remove(uri))
        {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra("com.calvidor.worshipsong.extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try
            {
                String accept = intent.getStringExtra("com.calvidor.worshipsong.extra.ACCEPT_HEADER");
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Integer division keeps only the status class: 200 and 206 give 2 and pass, while
                // 404 gives 4 and fails.
                if ((code / 100) != 2)
                {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // Parameters are cut off, so "text/html; charset=utf-8" compares as "text/html". A
                // missing header compares as "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.calvidor.worshipsong.extra.UNACCEPTABLE_MIME_TYPES");
                if ((unacceptable != null) && unacceptable.contains(type))
                {
                    throw new IOException("Unacceptable content type " + type + " from " + uri);
                }
                if (!copy(connection, part, uri, intent))
                {
                    part.delete();
                    broadcast("CANCELLED", intent);
                    return;
                }
            }
            finally
            {
                // The connection is released on every path, before the rename.
                connection.disconnect();
            }
            // An existing target, reached only with OVERWRITE, is deleted before the part file
            // takes its name. A failure of either step is reported as an error.
            if ((target.exists() && !target.delete()) || !part.renameTo(target))
            {
                throw new IOException("Unable to write " + target);
            }
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Every failure, including a bad status, a refused type or a failed rename, removes
            // the part file. It then broadcasts ERROR with the request's extras and the message; a
            // null message becomes "null".
            part.delete();
            Intent error = new Intent().putExtras(intent)
                    .putExtra("com.calvidor.worshipsong.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcast("ERROR", error);
        }
    }

    /**
     * Copies the response into file, with PROGRESS broadcasts. Returns false once cancelled.
     */
    private boolean copy(HttpURLConnection connection, File file, String uri, Intent request) throws IOException
    {
        // Stays -1 when the server sends no length, and is passed on unchanged as TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            int n;
            while ((n = in.read(buffer)) >= 0)
            {
                // Checked after each read, so a cancel takes effect within one buffer, or as soon
                // as a stalled read returns. Nothing read after the cancel is written.
                if (cancelled.remove(uri))
                {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if ((now - lastProgress) >= PROGRESS_INTERVAL_MILLIS)
                {
                    lastProgress = now;
                    // Each PROGRESS broadcast carries the request's extras plus the bytes so far
                    // and the total.
                    Intent progress = new Intent().putExtras(request)
                            .putExtra("com.calvidor.worshipsong.extra.PROGRESS_BYTES", done)
                            .putExtra("com.calvidor.worshipsong.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress);
                }
            }
        }
        // A cancel that arrives after the last read still counts.
        return !cancelled.remove(uri);
    }

    private void broadcast(String name, Intent extras)
    {
        broadcast(this, BROADCAST_PREFIX + name, extras);
    }

    /**
     * Sends a local broadcast of the action with the extras, as the audio cache's helpers report.
     */
    static void broadcast(Context context, String action, Intent extras)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
