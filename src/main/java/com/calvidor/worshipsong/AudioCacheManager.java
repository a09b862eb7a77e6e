/*
 * Declares the calls bound clients make on the audio cache: lookups, readiness checks, naming and
 * deletion keyed by a uri; progress, status and saved setters keyed by a filename; and calls that
 * start, queue or cancel a download, where the queued form also takes overwrite and autoplay
 * choices and a PendingIntent.
 */
package com.calvidor.worshipsong;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers its bound clients.
 */
public interface AudioCacheManager
{
    boolean deleteCache(String uri);
    void cancelDownload(String uri);
    CacheItem getItem(String uri);
    boolean containsItem(String uri);
    boolean isReady(String uri);
    String getCacheDirectory();
    String getPath(String uri);
    String getName(String uri);
    void setProgress(String filename, int value);
    void setProgressStatus(String filename, int value, CacheItem.Status status);
    void setSaved(String filename, boolean saved);
    void setStatus(String filename, CacheItem.Status status);
    void setCurrentFile(String filename);
    void mergeAndDelete(String filename);
    boolean download(String uri);
    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
