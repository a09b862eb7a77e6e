/*
 * Subclass of the grid player that uses Audioplayer_1615857753_2a82c23e15_PlaylistManager to load,
 * expand and fetch the playlist, and supplies its own result and info handlers. The base class
 * builds its intents and handlers only through the factory methods overridden here, so its
 * onCreate, playTrack and showInfo steps run unchanged. Those steps fill this class's info fields,
 * and updateInfoText reads them back through the overridden makeInfoText. The handlers here do not
 * write the base's header fields.
 */
package com.calvidor.worshipsong;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of the earlier version: its own playlist manager, result listeners and info fields.
 */
public class Audioplayer_1615857753_2a82c23e15 extends Audioplayer_1615858772_36282fb266 {
    /** The last message of a track that could not be loaded. */
    String errorMessage;
    /**
     * Filled by the info handlers below; makeInfoText joins them in declaration order and skips
     * any that are null or empty.
     */
    String infoTitle;
    String infoPrimaryText;
    String infoSecondaryText;
    String infoExtraText;
    String infoNote;
    String infoDescription;
    boolean infoDialogShown;

    @Override
    String getManagerPrefix() {
        // The base registers its playlist receiver for this prefix plus broadcast.PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED, so this manager's broadcasts must use the
        // same prefix.
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Intent createExpandIntent(Playlist seed) {
        // Uses the same string arrays as the base; only the manager that expands the seed is
        // different.
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.createExpandIntent(this, seed, PLAYLIST_FILENAME,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types);
    }

    @Override
    Playlist getPlaylist() {
        // playPayload also uses this to find the played track's index, so it must return the
        // playlist whose AudioItem objects the grid shows, because indexOf compares by identity.
        return Audioplayer_1615857753_2a82c23e15_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    TrackPayloadLoader.ResultListener newResultListener(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoFailedRunnable() {
        return new InfoFailedRunnable(this);
    }

    @Override
    String makeInfoText() {
        // For example, a title and a description with empty tag texts give two lines: the title,
        // then the description.
        return joinLines(infoTitle, infoPrimaryText, infoSecondaryText, infoExtraText, infoNote, infoDescription);
    }

    /**
     * A static nested class with an explicit outer reference; playPayload sends the payload to
     * AudioService with the track's index in this class's playlist.
     */
    static final class TrackResultListener implements TrackPayloadLoader.ResultListener {

        TrackResultListener(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void showResultOnUiThread(TrackPayload payload) {
            Audioplayer_1615857753_2a82c23e15.playPayload(outer, item, payload);
        }

        @Override
        public final void showMessageOnUiThread(String pReason, int pErrorCode) {
            // only error codes -3 and -1 record the reason in errorMessage. Other errors are ignored
            // here.
            if (pErrorCode == TrackPayloadLoader.MESSAGE_UNREADABLE || pErrorCode == TrackPayloadLoader.MESSAGE_FILE_MISSING) {
                outer.errorMessage = pReason;
            }
        }

        final Audioplayer_1615857753_2a82c23e15 outer;
        final AudioItem item;
    }

    static final class TrackInfoCallback implements InfoCallback {

        TrackInfoCallback(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void handleInfoCallbackOnUIThread(TrackInfo pInfo) {
            // Runs on the UI thread once the background tag read started in showInfo has finished.
            outer.removeDialog(DIALOG_READING_INFO);
            // showDialog reuses a dialog built earlier, so the old info dialog is dropped to make
            // onCreateDialog build a new one from the new infoText.
            Audioplayer_1615857753_2a82c23e15.removeInfoDialog(outer);
            // The first line is the playlist title; the title from the tags goes into the primary
            // text.
            outer.infoTitle = item.title;
            // a null info gives empty texts, so the dialog shows only the title and the description.
            if (pInfo != null) {
                outer.infoPrimaryText = pInfo.title;
                outer.infoSecondaryText = pInfo.artist;
                outer.infoExtraText = pInfo.album;
            } else {
                outer.infoPrimaryText = "";
                outer.infoSecondaryText = "";
                outer.infoExtraText = "";
            }
            outer.infoNote = "";
            outer.infoDescription = item.description;
            // Must follow every field write, because infoText is computed once here and
            // onCreateDialog reads only infoText.
            Audioplayer_1615857753_2a82c23e15.updateInfoText(outer);
            outer.infoDialogShown = true;
            Audioplayer_1615857753_2a82c23e15.endInfoRequest(outer);
            // all info fields are set before showDialog(2), so the dialog is built from this item's
            // values.
            outer.showDialog(DIALOG_INFO);
        }

        final Audioplayer_1615857753_2a82c23e15 outer;
        final AudioItem item;
    }

    /**
     * Posted by showInfo when the track file does not exist, so no tags are read.
     */
    static final class NoInfoRunnable implements Runnable {

        NoInfoRunnable(Audioplayer_1615857753_2a82c23e15 audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            // this runnable fills the same fields as the track info callback does with null info, but
            // without fetched texts.
            outer.removeDialog(DIALOG_READING_INFO);
            Audioplayer_1615857753_2a82c23e15.removeInfoDialog(outer);
            // The request is ended here before the fields are written; since everything finishes
            // before showDialog, the order does not change the dialog.
            Audioplayer_1615857753_2a82c23e15.endInfoRequest(outer);
            outer.infoTitle = item.title;
            outer.infoPrimaryText = "";
            outer.infoSecondaryText = "";
            outer.infoExtraText = "";
            outer.infoNote = "";
            outer.infoDescription = item.description;
            Audioplayer_1615857753_2a82c23e15.updateInfoText(outer);
            outer.infoDialogShown = true;
            // the fields are reset first so that no texts from an earlier item appear in dialog 2.
            outer.showDialog(DIALOG_INFO);
        }

        final Audioplayer_1615857753_2a82c23e15 outer;
        final AudioItem item;
    }

    /**
     * Posted by showInfo when TrackInfo.read throws a RuntimeException; it shows no info dialog
     * and leaves the info fields as they were.
     */
    static final class InfoFailedRunnable implements Runnable {

        InfoFailedRunnable(Audioplayer_1615857753_2a82c23e15 audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_READING_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1615857753_2a82c23e15 outer;
    }
}
