/*
 * A started service that plays one track file at a time with MediaPlayer. Each PLAY intent
 * releases the previous player, prepares the given path synchronously and starts it, then stores
 * the intent's index as the current index of the shared playlist. That playlist lives in a static
 * volatile field that onPlaylistLoaded and onPlaylistExpanded replace and getPlaylist returns.
 */
package com.calvidor.worshipsong;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player service: plays a track file with MediaPlayer. The playlist managers hand it the
 * playlist it plays from, whose current index it sets when it plays.
 */
public class AudioService extends Service {
    private static final String ACTION_PLAY = "com.calvidor.worshipsong.AudioService.action.PLAY";
    private static final String EXTRA_PATH = "com.calvidor.worshipsong.AudioService.extra.PATH";
    private static final String EXTRA_INDEX = "com.calvidor.worshipsong.AudioService.extra.INDEX";

    /**
     * Static and volatile, so a playlist set on another thread is seen by onStartCommand without
     * locking.
     */
    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return An intent that plays the payload's file as the track at index of the playlist.
     */
    static Intent createPlayIntent(Context context, TrackPayload payload, int index) {
        return new Intent(ACTION_PLAY, null, context, AudioService.class)
                .putExtra(EXTRA_PATH, payload.file.getPath())
                .putExtra(EXTRA_INDEX, index);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // The old player is released first, so a new PLAY request stops the current track
            // instead of playing over it.
            stopPlaying();
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                player.prepare();
                player.start();
                // Read once into a local, because the field can be replaced between the null check
                // and the write. The index is set only after start succeeds and defaults to 0 when
                // the extra is missing.
                Playlist current = playlist;
                if (current != null) {
                    current.currentIndex = intent.getIntExtra(EXTRA_INDEX, 0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // After a failed load the partly set-up player is released, and the current index
                // stays unchanged.
                stopPlaying();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
