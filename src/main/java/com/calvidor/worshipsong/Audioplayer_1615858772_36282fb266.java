/*
 * An activity that lists the playlist's tracks in a RecyclerView and plays or describes them. On
 * create it registers for the playlist manager's broadcasts and asks the manager to load the saved
 * playlist. If the manager reports none, the activity seeds a playlist and asks for it to be
 * expanded from the string arrays; a loaded or expanded broadcast then fills the grid. A tap loads
 * the track file through TrackPayloadLoader and hands it to AudioService, and a long press reads
 * the track's tags on a background thread and shows them in a dialog. Subclasses swap the manager
 * and the handlers by overriding the package-private factory methods.
 */
package com.calvidor.worshipsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist's tracks in a grid. A tap plays a track, a long press shows its
 * info. On its first start the playlist is made from the app's string arrays.
 */
public class Audioplayer_1615858772_36282fb266 extends Activity {
    /**
     * Passed to both the load intent and the expand intent, so both work on the same file.
     */
    static final String PLAYLIST_FILENAME = "playlist.xml";
    /**
     * Dialog ids shared by showDialog, removeDialog and onCreateDialog: the info text dialog and
     * the progress dialog shown while tags are read.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_READING_INFO = 3;

    /** The last message of a track that could not be loaded. */
    String lastTrackMessage;
    String headerFilename;
    String headerTitle;
    String headerArtist;
    String headerAlbum;
    String headerComment;
    String headerDescription;
    boolean headerChanged;

    /** The text of the info dialog. */
    String infoText = "";
    /** The info read running now, or null. */
    Thread infoRequest;
    /**
     * The adapter's data; showTracks replaces all of it, and it is touched only from UI-thread
     * callbacks.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    private final ConnectivityChecker connectivityChecker = new ConnectivityChecker();
    /**
     * PLAYLIST_NOT_LOADED is matched by suffix because the prefix depends on the manager. Any
     * other registered action, loaded or expanded, shows the manager's current playlist, so the
     * EXPANDED reply to the expand request ends the first-start sequence.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                Playlist seed = new Playlist("worship", getString(R.string.app_name));
                startService(createExpandIntent(seed));
            } else {
                showTracks(getPlaylist());
            }
        }
    };
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // onBindViewHolder casts the root view to TextView, so the track_item layout must be a
            // single TextView.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listeners are set again on every bind, so a recycled view acts on the item now
            // bound to it, not the one it first showed.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                // Returning true consumes the long press, so no click follows it.
                showInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView recycler = findViewById(R.id.tracks);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recycler.setAdapter(adapter);
        registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter filter = new IntentFilter();
        // Each action is the prefix followed by broadcast. and the name, for example prefix +
        // broadcast.PLAYLIST_LOADED.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getManagerPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is sent, so that a quick reply broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // After this, a late broadcast from the manager no longer reaches the destroyed activity;
        // the connectivity receiver registered in onCreate is released too.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unregisterReceiver(connectivityChecker);
        super.onDestroy();
    }

    /**
     * Subclasses override this together with the factory methods below to use a different playlist
     * manager and different handlers.
     */
    String getManagerPrefix() {
        return Audioplayer_1615858772_36282fb266_PlaylistManager.getPrefix();
    }

    Intent createLoadIntent() {
        return Audioplayer_1615858772_36282fb266_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    /** Seeds the manager with the playlist, to be expanded from the app's arrays and saved. */
    Intent createExpandIntent(Playlist seed) {
        return Audioplayer_1615858772_36282fb266_PlaylistManager.createExpandIntent(this, seed, PLAYLIST_FILENAME,
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types);
    }

    Playlist getPlaylist() {
        return Audioplayer_1615858772_36282fb266_PlaylistManager.getLoadedPlaylist();
    }

    TrackPayloadLoader.ResultListener newResultListener(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    Runnable newNoInfoRunnable(AudioItem item) {
        return new NoInfoRunnable(this, item);
    }

    Runnable newInfoFailedRunnable() {
        return new InfoFailedRunnable(this);
    }

    /** @return The text of the info dialog, from the header fields. */
    String makeInfoText() {
        // Order: title, artist, album, comment, description, then file name; empty fields add no
        // blank line.
        return joinLines(headerTitle, headerArtist, headerAlbum, headerComment, headerDescription, headerFilename);
    }

    /** @return The texts that are neither null nor empty, one a line. */
    static String joinLines(String... texts) {
        StringBuilder lines = new StringBuilder();
        for (String text : texts) {
            if (text != null && !text.isEmpty()) {
                // A newline goes only between kept texts: for (A, null, empty, B) the result is A,
                // a newline, then B.
                lines.append(lines.length() > 0 ? "\n" : "").append(text);
            }
        }
        return lines.toString();
    }

    void showTracks(Playlist playlist) {
        // The tracks are copied by reference, so the grid's items are the playlist's own AudioItem
        // objects, which playPayload's identity-based indexOf relies on; a null playlist empties
        // the grid.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /** The track files are in the audio cache's folder. */
    static File trackFile(AudioItem item) {
        // EMPTY is used only for getDirectory, which reads no entry state; the file name is
        // resolved inside the download folder.
        return new File(AudioCacheMap.EMPTY.getDirectory(), item.filename);
    }

    void playTrack(AudioItem item) {
        // The listener from newResultListener receives the payload through showResultOnUiThread
        // and passes it to playPayload.
        new TrackPayloadLoader().load(trackFile(item), newResultListener(item));
    }

    /** Reads the track's tags off the main thread while dialog 3 shows. */
    void showInfo(AudioItem item) {
        // The progress dialog goes up before the thread starts; each path the thread takes posts
        // one runnable, and every such runnable removes this dialog.
        showDialog(DIALOG_READING_INFO);
        File file = trackFile(item);
        // The handlers are created on the UI thread before the thread starts, so the thread reads
        // only these final locals and the file.
        InfoCallback callback = newInfoCallback(item);
        Runnable noInfo = newNoInfoRunnable(item);
        Runnable failed = newInfoFailedRunnable();
        infoRequest = new Thread(() -> {
            Runnable result = noInfo;
            // A missing file skips the read and shows the item's own fields. Whatever read
            // returns, null included, goes to the callback; a RuntimeException posts the failure
            // toast instead.
            if (file.exists()) {
                try {
                    TrackInfo info = TrackInfo.read(file.getPath());
                    result = () -> callback.handleInfoCallbackOnUIThread(info);
                } catch (RuntimeException e) {
                    result = failed;
                }
            }
            // All UI work is posted back, because the dialogs and fields are changed on the main
            // thread.
            runOnUiThread(result);
        });
        infoRequest.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_INFO) {
            // infoText is read only when the dialog is first built, and later showDialog calls
            // reuse that dialog until removeDialog; this is why the handlers remove it first.
            return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        } else if (id == DIALOG_READING_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        // Any other id goes to Activity's default handling, which returns null.
        return super.onCreateDialog(id);
    }

    /** Hands the loaded track to AudioService, which plays it. */
    static void playPayload(Audioplayer_1615858772_36282fb266 player, AudioItem item, TrackPayload payload) {
        Playlist playlist = player.getPlaylist();
        // indexOf compares by identity because AudioItem does not override equals; the index is -1
        // when there is no playlist or the item is not one of its objects.
        int index = (playlist != null) ? playlist.tracks.indexOf(item) : -1;
        // AudioService plays the payload file's path and stores this index as the playlist's
        // current index.
        player.startService(AudioService.createPlayIntent(player, payload, index));
    }

    /** Drops the last info dialog, so that dialog 2 is built anew. */
    static void removeInfoDialog(Audioplayer_1615858772_36282fb266 player) {
        player.removeDialog(DIALOG_INFO);
    }

    /** Makes the info dialog's text from the fields. */
    static void updateInfoText(Audioplayer_1615858772_36282fb266 player) {
        // makeInfoText is overridable, so a subclass decides which fields make up the text.
        player.infoText = player.makeInfoText();
    }

    /** Ends the pending info request. */
    static void endInfoRequest(Audioplayer_1615858772_36282fb266 player) {
        // Clears only the reference; by the time the handlers call this, the thread has already
        // posted its result.
        player.infoRequest = null;
    }

    /**
     * Result listener for one item's payload. The payload is handed to the enclosing instance together
     * with the item captured at construction.
     */
    static final class TrackResultListener implements TrackPayloadLoader.ResultListener {

        final Audioplayer_1615858772_36282fb266 outer;

        /**
         * The item the result belongs to.
         */
        final AudioItem item;

        /* (non-Javadoc)
         * @see com.calvidor.worshipsong.TrackPayloadLoader.ResultListener#showResultOnUiThread(com.calvidor.worshipsong.TrackPayload)
         */
        @Override
        public final void showResultOnUiThread(TrackPayload payload) {
            Audioplayer_1615858772_36282fb266.playPayload(outer, item,
                    payload);
        }

        /* (non-Javadoc)
         * @see com.calvidor.worshipsong.TrackPayloadLoader.ResultListener#showMessageOnUiThread(java.lang.String, int)
         */
        @Override
        public final void showMessageOnUiThread(String message, int messageType) {
            // Only messages of types -3 and -1 are kept
            if (messageType == TrackPayloadLoader.MESSAGE_UNREADABLE || messageType == TrackPayloadLoader.MESSAGE_FILE_MISSING) {
                // Messages of other types are dropped. Each kept message replaces the last one.
                outer.lastTrackMessage = message;
            }
        }

        TrackResultListener(Audioplayer_1615858772_36282fb266 outer, AudioItem
                item) {
            this.outer = outer;
            this.item = item;
        }

    }

    static final class TrackInfoCallback implements InfoCallback {

        final Audioplayer_1615858772_36282fb266 outer;

        /**
         * The item whose track information was requested.
         */
        final AudioItem item;

        /* (non-Javadoc)
         * @see com.calvidor.worshipsong.InfoCallback#handleInfoCallbackOnUIThread(com.calvidor.worshipsong.TrackInfo)
         */
        @Override
        public final void handleInfoCallbackOnUIThread(TrackInfo trackInfo) {
            // Dialog 3 is removed before the header is filled and dialog 2 is shown.
            outer.removeDialog(DIALOG_READING_INFO);
            Audioplayer_1615858772_36282fb266.removeInfoDialog(outer);
            outer.headerFilename
                = item.filename;

            // A null trackInfo leaves title, artist and album empty. Filename and description always
            // come from the item.
            if (trackInfo!=null) {
                outer.headerTitle
                    = trackInfo.title;
                outer.headerArtist
                    = trackInfo.artist;
                outer.headerAlbum
                    = trackInfo.album;
            } else {
                outer.headerTitle = "";
                outer.headerArtist = "";
                outer.headerAlbum = "";
            }
            // The comment is always cleared, whatever trackInfo holds.
            outer.headerComment = "";
            outer.headerDescription
                = item.description;
            // Must follow every header write, since the dialog shows only the text computed here.
            Audioplayer_1615858772_36282fb266.updateInfoText(outer);
            // headerChanged is set only after every header field has been written.
            outer.headerChanged = true;
            Audioplayer_1615858772_36282fb266.endInfoRequest(outer);
            // Comes after removeInfoDialog, so onCreateDialog builds the dialog with the new
            // infoText.
            outer.showDialog(DIALOG_INFO);
        }

        TrackInfoCallback(Audioplayer_1615858772_36282fb266 outer, AudioItem
                item) {
            this.outer = outer;
            this.item = item;
        }

    }

    /**
     * Posted by showInfo when the track file does not exist, so no tags are read.
     */
    static final class NoInfoRunnable implements Runnable {

        final Audioplayer_1615858772_36282fb266 outer;

        /**
         * The item whose details are shown.
         */
        final AudioItem item;

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // This is the same header filling as the track-info callback with no trackInfo, except
            // that endInfoRequest runs before the fields are written.
            outer.removeDialog(DIALOG_READING_INFO);
            Audioplayer_1615858772_36282fb266.removeInfoDialog(outer);
            Audioplayer_1615858772_36282fb266.endInfoRequest(outer);
            // no track information is available, so take the
            // details from the item alone
            outer.headerFilename
                = item.filename;
            outer.headerTitle = "";
            outer.headerArtist = "";
            outer.headerAlbum = "";
            outer.headerComment = "";
            outer.headerDescription
                = item.description;
            Audioplayer_1615858772_36282fb266.updateInfoText(outer);
            outer.headerChanged = true;
            outer.showDialog(DIALOG_INFO);
        }

        NoInfoRunnable(Audioplayer_1615858772_36282fb266 outer, AudioItem
                item) {
            this.outer = outer;
            this.item = item;
        }

    }

    /**
     * Posted by showInfo when TrackInfo.read throws a RuntimeException; it shows no info dialog
     * and leaves the header fields from the last item.
     */
    static final class InfoFailedRunnable implements Runnable {

        final Audioplayer_1615858772_36282fb266 outer;

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Dialog 3 is removed even on failure, before the long toast is shown.
            outer.removeDialog(DIALOG_READING_INFO);
            Toast.makeText(
                    outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        InfoFailedRunnable(Audioplayer_1615858772_36282fb266 outer) {
            this.outer = outer;
        }

    }
}
