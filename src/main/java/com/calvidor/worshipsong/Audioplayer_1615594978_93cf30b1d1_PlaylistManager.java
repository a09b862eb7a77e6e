package com.calvidor.worshipsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** background service that loads, expands and saves playlists and reports progress to clients
 * through local broadcasts. */
public class Audioplayer_1615594978_93cf30b1d1_PlaylistManager extends IntentService {

    // Action strings and the like
    private static final String ACTION_PREFIX = "com.calvidor.worshipsong.Audioplayer_1615594978_93cf30b1d1.PlaylistManager.";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** used by other components to start playlist management operations */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** broadcast to clients when an operation fails or is cancelled. */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** these are used to pass optional parameters in intents. */
    private static final String EXTRA_PREFIX = "com.calvidor.worshipsong.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** these pass status and playlist information in broadcasts */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day. It stays below the int limit, so the int product
     * does not overflow before it widens to long. It applies only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;

    // Constants pertaining to the persistent status preference
    private static final String PREFS_NAME = "com.calvidor.worshipsong.Audioplayer_1615594978_93cf30b1d1.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    // Data members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist currentPlaylist = null;

    /** sends status broadcasts to clients */
    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander builder;
    private volatile boolean cancelled;

    public Audioplayer_1615594978_93cf30b1d1_PlaylistManager() {
        super("Audioplayer_1615594978_93cf30b1d1_PlaylistManager");
    }

    /** convenience method that provides the client with an intent for starting the service to load a
     * playlist regardless of its age.
     * @param context the context of the caller, needed for package info.
     * @param filename the filename of the playlist.
     * @return an intent ready to be passed to startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615594978_93cf30b1d1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // the value must be put as a long so that getLongExtra finds it. 0 disables the age check
        // in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** performed by the background service to load a playlist from a file.
     * @param filename the filename from which to load.
     * @param maxAgeMillis the maximum age of the stored playlist; 0 or less accepts any age.
     * @return the loaded playlist, or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        // this local shadows the status field. It is written through only when not null, so a
        // cancelled load keeps the previous status.
        PlaylistStatus status = null;
        try {
            // the time is taken before loading, so the time spent reading the file does not
            // count towards the playlist's age.
            long timeNow = System.currentTimeMillis();
            fileStore.load(this, filename);

            if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                long loadAge = timeNow - fileStore.timestamp;
                // e.g. with the one-day default, a playlist saved 25 hours ago is STALE. A
                // negative age (a timestamp in the future) is also STALE. A max age of 0 or
                // less skips this check entirely.
                if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                    status = PlaylistStatus.STALE;
                } else {
                    playlist = fileStore.toPlaylist(this);
                    // the status is FRESH before AudioService is told about the playlist.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (fileStore.hasFailed()) {
                status = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first
            // to get its own NOT_FOUND status.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        // a cancelled load leaves the status unchanged
        if (status != null) {
            setStatus(status);
        }
        return playlist;
    }

    /** gets the most recent status of the playlist manager service.
     * @param context the context of the client process.
     * @return the most recent status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // status is read from shared preferences rather than the service field, so other
        // components can query it without a running service instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String statusName;
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            statusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // a stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /** gets the action prefix required by broadcast receivers that need to receive messages from
     * the playlist manager.
     * @return the action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** stores a reference to the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** performed by the background service to save a playlist to a file.
     * @param filename the filename to which to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // an empty filename is rejected the same way as a null one, and no SAVING status is set.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING must be set before the save starts, because onDestroy does not cancel the
            // file store while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            try {
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * every status change is also persisted, so readStatus in other components sees the same value
     * as this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** stores the status in the shared preferences under the given key.
     *
     */
    private void saveStatusPref(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows reaches clients.
                editor.commit();
            }
        }
    }

    /** broadcasts an error carrying the current status to clients.
     * @param filename the filename of the playlist involved, or null.
     * @param playlistId the id of the playlist involved, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // this sends the field's current value, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper app) {
        return (readStatus(app) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        // EXPANDING also counts as saving, because expansion can be followed by a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish. Only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isStarted() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // when the extra is absent, the one-day default applies. createLoadIntent always
                // passes 0.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // cancellation is checked after the load returns, since the cancel request
                    // arrives through onStartCommand while the load is running.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (builder != null
                            && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // the status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                Resources resources = null;
                int filenamesResId, titlesResId, descsResId, trackTypesResId;
                String filename;
                boolean saveAfterExpanding = false;

                /* the expansion parameters are taken from the extras on this intent */
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // a missing resource id extra defaults to 0.
                    filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // a null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if ((resources = getResources()) != null) {
                        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        String[] filenames = resources.getStringArray(filenamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        builder.author = playlist.author;
                        builder.imageUrl = playlist.imageUrl;
                        builder.description = playlist.description;
                        builder.copyright = playlist.copyright;
                        expandedPlaylist = builder.addTracks(filenames, titles, descs, trackTypes).build();
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel found before building has been reported
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist becomes the expanded playlist before the broadcast,
                        // so receivers read the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // saving happens after the EXPANDED broadcast. The status then moves
                            // on to SAVING, and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // with no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /* handled here rather than in onHandleIntent so that the request takes effect while
                earlier work is still running; the flag is checked by the queued work. */
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // the super call queues the intent for onHandleIntent, where CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
