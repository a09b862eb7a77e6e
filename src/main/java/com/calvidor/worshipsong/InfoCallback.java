/*
 * Receives a track's TrackInfo, or null, on the UI thread.
 */
package com.calvidor.worshipsong;

/**
 * Given a track's info on the UI thread; null when the track has none.
 */
public interface InfoCallback {
    void handleInfoCallbackOnUIThread(TrackInfo trackInfo);
}
