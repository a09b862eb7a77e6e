/*
 * Runs as a foreground IntentService that, on its worker thread, marks one key as saved and
 * downloaded at a given path in a named cache file and writes the file back. It uses the map
 * AudioCacheService holds under that name if there is one; otherwise it reads the file, and if
 * there is no file it starts from an empty map.
 */
package com.calvidor.worshipsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file in that file: KEY is marked downloaded at PATH
 * in the cache file AUDIO_CACHE_FILENAME, which is written back. Broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.calvidor.worshipsong.extra.KEY");
        String result = "SAVED";
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A map read or created here is not registered with AudioCacheService, has no status
            // listener, and is used only for this request.
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: the first update creates the file holding
                    // this single entry.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and saved are set before the status, so the entry is complete by the time a
            // status change could notify a listener.
            cache.setPath(key, intent.getStringExtra("com.calvidor.worshipsong.extra.PATH"));
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(file);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.calvidor.worshipsong.AudioCacheUpdater.broadcast." + result, intent);
    }
}
