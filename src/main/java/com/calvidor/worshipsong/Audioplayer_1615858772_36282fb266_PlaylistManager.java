/*
 * Runs playlist jobs in the background, one intent at a time: loading a playlist from a file in
 * internal storage, expanding a playlist with tracks from string-array resources, and saving a
 * playlist to a file. Callers build intents with the static factory methods. createExpandIntent
 * and setLoadedPlaylist place a playlist in a static field that expand and save jobs read, and
 * successful loads and expansions replace it. Each step records its status in shared preferences,
 * which lets the static status queries work from outside the service. Results go out as local
 * broadcasts. A cancel intent is acted on in onStartCommand, on arrival, and marks the running
 * loader or expander.
 */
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1615858772_36282fb266_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.calvidor.worshipsong.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvidor.worshipsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calvidor.worshipsong.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.calvidor.worshipsong.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.calvidor.worshipsong.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvidor.worshipsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvidor.worshipsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvidor.worshipsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours. A load intent without a max-age extra falls back to this limit, so
     * a file whose timestamp is more than a day old is reported STALE rather than loaded.
     */
    private static final long USE_ONLY_IF_AGE_LESS_THAN_MILLISECS = 86400000L;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. The static accessors, the expand and save
     * jobs, and successful loads all share this one reference.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1615858772_36282fb266_PlaylistManager() {
        super("Audioplayer_1615858772_36282fb266_PlaylistManager");
    }

    /**
     * ACTION_PLAYLIST_SAVED is package-visible so receivers elsewhere in the package can filter on
     * it. The other broadcast actions are private.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS =
            "com.calvidor.worshipsong.PlaylistManager.extra.STATUS";

    /**
     * Creates an intent to retrieve a playlist from the XML file with the
     * given name in internal storage. If the file does not exist or
     * cannot be read, the loading will fail. The intent sets no limit on
     * the age of the file.
     * @param context Context to use when constructing the intent.
     * @param filename The filename to be loaded. Should not be the complete
     *                 path, just the filename.
     * @return Intent that will load the playlist if started as a service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1615858772_36282fb266_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off, because loadPlaylist accepts any age when the
        // limit is zero or less.
        loadIntent.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Seeds this service with the playlist and creates an intent to expand it with the tracks of
     * the four string arrays and then save it to the file.
     */
    static Intent createExpandIntent(Context context, Playlist playlist, String filename,
            int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        // The playlist is stored at once, but the expand job reads it only when the intent runs. A
        // setLoadedPlaylist call made in between changes what gets expanded.
        loadedPlaylist = playlist;
        return new Intent(ACTION_EXPAND, null, context, Audioplayer_1615858772_36282fb266_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_FILES_RES_ID, filesResId)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * @return Common prefix of the actions and broadcasts of this service.
     */
    public static String getPrefix() {
        // The extra keys use a shorter prefix without the player segment, so they do not start
        // with this string.
        return "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand job can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        boolean loading = loadStatus == PlaylistStatus.LOADING;
        loading |= loadStatus == PlaylistStatus.EXPANDING;
        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        boolean saving = loadStatus == PlaylistStatus.SAVING;
        saving |= loadStatus == PlaylistStatus.EXPANDING;
        return saving;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return loadStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so it reports the last status
     * written even when no service instance is alive.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            String statusName = prefs.contains(PREF_STATUS) ?
                    prefs.getString(PREF_STATUS, defaultValue) :
                    defaultValue;
            // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
            // valueOf throw IllegalArgumentException.
            loadStatus = PlaylistStatus.valueOf(statusName);
        }
        return loadStatus;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets the playlist that is handed to expanding and saving.
     * @param playlist The loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in this class goes through this
        // manager, so receivers must register with LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader. It is left running so that
        // destroying the service does not cut off a write.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so a cancel
        // takes effect while an earlier job is still running. The cancel intent is still queued
        // through super, and onHandleIntent ignores it. The cancelled flag is never cleared, so
        // later load and expand jobs on this instance report cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra means the 24-hour limit, while createLoadIntent always passes 0,
                // which means no limit.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        USE_ONLY_IF_AGE_LESS_THAN_MILLISECS);

                // A null or empty name is rejected without touching storage. broadcastError omits
                // the filename extra when it is null but includes an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loading returns, so a load that finished still reports
                    // CANCELLED_LOADING if a cancel arrived meanwhile. A cancelled expander left
                    // over from an earlier expand job on this instance also triggers this branch.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here follows a STALE, NOT_FOUND or ERROR_LOADING status
                        // from loadPlaylist. The status extra below carries which one it was.
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getLoadedPlaylist sees the new one.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(
                                    broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // The static reference is read once, so a setLoadedPlaylist call during expansion
                // does not change what this job works on.
                Playlist original = loadedPlaylist;
                String playlistId = null;
                if (original != null) {
                    playlistId = original.id;

                    int filesID =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesID =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsID =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesID =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it, so the job
                    // ends in ERROR_SAVING after EXPANDED has been broadcast.
                    boolean save =
                            !"".equals(filename);
                    save &= intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that a cancel or onDestroy can
                            // mark it while addTracks and build are running.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            String[] files =
                                    resources.getStringArray(filesID);
                            String[] titles =
                                    resources.getStringArray(titlesID);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsID);

                            String[] trackTypes =
                                    resources.getStringArray(trackTypesID);

                            // The playback state is copied so the expanded playlist keeps the
                            // current index, repeat, shuffle and position of the original.
                            expander.currentIndex = original.currentIndex;
                            expander.repeat = original.repeat;
                            expander.shuffle = original.shuffle;
                            expander.position = original.position;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }


                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel found before building has been reported.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // On success the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING if a save follows.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist, which loadedPlaylist
                        // switches to just below.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expanded.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // expanded is still null here when getResources returned null or when
                        // build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was seeded, so playlistId is null, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is shared when the job runs, not the playlist that
                // was shared when the intent was created.
                savePlaylist(loadedPlaylist, intent.getStringExtra(
                        EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Wraps the playlist in a loader that writes it, and stores the loader in the field so
     * onDestroy spares it while the status is SAVING. A null playlist, a null or empty filename,
     * or an IOException each end in ERROR_SAVING and an error broadcast. SAVED and its broadcast
     * come only after save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The time is taken before loading, so the load's own duration does not count toward the age.
     * For example, with a limit of 86400000 and a timestamp two hours back, the age is 7200000,
     * which is within the limit, so the playlist is built and marked FRESH. A timestamp in the
     * future gives a negative age, which is STALE unless the limit is 0 or less. A cancelled
     * loader that has not failed changes no status and returns null, and the caller then reports
     * the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillisecs = now - loader.timestamp;
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 &&
                        ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService hears about the playlist before the caller stores it and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The field feeds this instance's broadcasts and cancel logic, while the stored copy serves
     * the static status queries.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, such as a broadcast, runs. This is acceptable here because callers run on
                // the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so setStatus must run first. Every caller in
     * this class does so. The filename and playlist-id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
