/*
 * Callback taking the cached item's filename and its new CacheItem.Status.
 */
package com.calvidor.worshipsong;

/**
 * Told when the status of a cached uri changes.
 */
public interface StatusListener
{
    void onStatusChanged(String filename, CacheItem.Status status);
}
