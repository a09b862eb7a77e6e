package com.calvidor.worshipsong;

import android.content.Intent;

/**
 * The player of the earlier version: its own playlist manager, result listeners and info fields.
 */
public class Audioplayer_1615857753_2a82c23e15 extends Audioplayer_1615858772_36282fb266 {
    /** The last message of a track that could not be loaded. */
    String errorMessage;
    String infoTitle;
    String infoPrimaryText;
    String infoSecondaryText;
    String infoExtraText;
    String infoNote;
    String infoDescription;
    boolean infoDialogShown;

    @Override
    String getManagerPrefix() {
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent createExpandIntent(Playlist seed) {
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.createExpandIntent(this, seed, PLAYLIST_FILENAME,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackPayloadLoader.ResultListener newResultListener(AudioItem item) {
        return new Audioplayer_1615857753_2a82c23e15$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1615857753_2a82c23e15$17(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1615857753_2a82c23e15$18(this, item);
    }

    @Override
    Runnable newInfoFailedRunnable() {
        return new Audioplayer_1615857753_2a82c23e15$19(this);
    }

    @Override
    String makeInfoText() {
        return joinLines(infoTitle, infoPrimaryText, infoSecondaryText, infoExtraText, infoNote, infoDescription);
    }
}
