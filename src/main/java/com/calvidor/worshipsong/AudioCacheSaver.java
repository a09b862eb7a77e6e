/*
 * Runs as a foreground IntentService. Each start puts the service in the foreground before the
 * request is queued; then, on the worker thread, it writes the map AudioCacheService holds under
 * FILENAME to the internal file of that name and broadcasts the result. AudioCacheUpdater also
 * uses its startForeground helper.
 */
package com.calvidor.worshipsong;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes AudioCacheService's map of FILENAME to that file in internal storage. Broadcasts SAVED or
 * ERROR with FILENAME. It is started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Goes to the foreground with a quiet notification on the audio cache's channel.
     */
    static void startForeground(IntentService service)
    {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // Called from onStartCommand on the main thread, before IntentService hands the intent to
        // its worker.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Because this comes before super.onStartCommand, it happens on every start, even while an
        // earlier request is still being written.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
        String result = "SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
            {
                // A name with no registered map is turned into an IOException, so it ends in the
                // same ERROR broadcast as a failed write.
                throw new IOException("No cache map named " + filename);
            }
            cache.write(getFileStreamPath(filename));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.calvidor.worshipsong.AudioCacheSaver.broadcast." + result, intent);
    }
}
