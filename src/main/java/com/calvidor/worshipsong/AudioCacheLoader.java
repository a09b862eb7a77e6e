/*
 * Runs on IntentService's worker thread, one request at a time: parses the internal file named by
 * the intent's FILENAME extra, registers the resulting map with AudioCacheService under that name,
 * and ends every request with one broadcast whose action ends in the result word.
 */
package com.calvidor.worshipsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from internal storage and puts its map in AudioCacheService's
 * maps. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.putCache(filename,
                    AudioCacheMap.read(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize()));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so its catch must come first; a missing
            // file is an expected outcome and is reported without a stack trace.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.calvidor.worshipsong.AudioCacheLoader.broadcast." + result, intent);
    }
}
