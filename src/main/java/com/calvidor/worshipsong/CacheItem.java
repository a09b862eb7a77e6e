/*
 * Mutable record kept per uri: file path, download status, saved flag and progress. empty() gives
 * path "", READY, not saved and 0.
 */
package com.calvidor.worshipsong;

/**
 * What the audio cache knows of one uri: where its file is, how far it got and whether it is saved.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public Status status = Status.READY;
    public boolean saved;
    public int progress;

    /**
     * The item of a uri the cache does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
