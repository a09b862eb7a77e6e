/*
 * Keeps an in-memory map of audio download entries for the current cache file. It starts the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services and reacts to
 * their local broadcasts through four inner receivers registered in onCreate. Callers use
 * enqueueDownload, deleteCache, setCurrentFile and the delegating getters and setters; results
 * come back asynchronously and update the active map, whose status changes are rebroadcast as
 * AudioCache broadcasts. Maps are shared by filename in a static registry, and saveCache places
 * the map there before starting the saver with only the filename. A reference count keeps the
 * foreground download notification up while downloads are pending, and unsaved changes are saved
 * when it drops to zero.
 */
package com.calvidor.worshipsong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Registry of cache maps keyed by cache filename, created lazily by putCache and shared by
     * every instance because it is static. Entries leave only through putCache with a null map or
     * through mergeCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the active map belongs to; it stays "" until setCurrentFile runs. New
     * downloads are tagged with it, and FileDownloaderReceiver compares each broadcast's filename
     * against it to decide whether the download belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Each receiver field is set when onCreate registers it and cleared by onDestroy, so the null
     * checks in onCreate register each receiver only once.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stamped by cacheListener on every status change of the active map, and by the loader
     * receiver after a load or merge. hasPendingChanges compares it with lastSavedTime.
     */
    private long lastChangedTime;
    /**
     * Set only when AudioCacheSaverReceiver gets SAVED for the file in savingFilename. Example: a
     * change at 1000 and SAVED at 1500 mean nothing is pending; a later change at 2000 makes
     * changes pending again.
     */
    private long lastSavedTime;
    /**
     * Uris whose download is in flight. It is created lazily, and every removal site sets it back
     * to null once it empties, so null means no pending downloads; isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Reference count behind the foreground notification. It rises on each enqueueDownload call
     * for a uri that is not already pending, and falls back at once when that call starts no
     * download. It falls once when a pending download ends:
     * downloaded, cancelled, failed, or through its updater result. On reaching zero it is clamped
     * to 0, unsaved changes are saved and stopForeground(true) removes the notification.
     */
    private int activeDownloadCount;
    /**
     * Obtained in onCreate. It updates the foreground notification in place on each progress
     * broadcast.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so values set on it, such as the progress bar from a PROGRESS
     * broadcast, stay on it until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the file whose save is running. saveCache refuses a second save of the same name,
     * and the saver receiver acts only on results matching it, then resets it to "".
     */
    private String savingFilename;
    /**
     * Name of the file whose normal load is running. startLoader refuses the same name again; the
     * loader receiver clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND and
     * ERROR when the name matches.
     */
    private String loadingFilename;
    /**
     * Name of a load deferred until the running save reports. Any saver result starts it and
     * clears it, and startLoader also clears it when it loads that name directly.
     */
    private String pendingFilename = "";
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener statusListener;
    /**
     * Set in onCreate. Every broadcast and receiver in this class goes through it, so all of them
     * stay inside the process and depend on onCreate having run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handed to each map the service creates or adopts, so deletions the map reports arrive as
     * DELETED or ERROR broadcasts. onDestroy detaches it from the active map.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        public final void onDeleteResult(String uri, String path, boolean success)
        {
            // On success the uri and path go out as DELETED. On failure an ERROR broadcast carries
            // the uri as FILE and a message that includes the path.
            if (success)
            {
                broadcastDeleted(uri, path);
            }
            else
            {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Runs at construction, before onCreate, so this map has no statusListener yet. onCreate
     * attaches cacheListener, and replaces the map only if it is null or the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Attached to the active map. Each status change stamps lastChangedTime, which keeps
     * hasPendingChanges true until the next successful save, then broadcasts the change and
     * forwards it to statusListener.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        public void onStatusChanged(String filename, CacheItem.Status status)
        {
            lastChangedTime = System.currentTimeMillis();

            // Broadcast
            Intent intent = new Intent();
            intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver can rebuild it with
            // CacheItem.Status.valueOf.
            intent.putExtra("com.calvidor.worshipsong.extra.STATUS", status.name());
            intent.putExtra("com.calvidor.worshipsong.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * The capacity of every cache map.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Returns the part after the last '/', or, only when there is no '/', the part after the last
     * backslash. Null gives "" and a path with no separator comes back whole. Example:
     * "music\\song.mp3" gives "song.mp3", while "a/b\\c.mp3" gives "b\\c.mp3". Used for the
     * notification text.
     */
    private static String getFileName(String path)
    {
        String filename = "";
        if (path == null)
        {
            path = "";
        }
        else
        {
            int n = path.lastIndexOf('/');
            if (n < 0)
            {
                n = path.lastIndexOf('\\');
            }
            if (n >= 0)
            {
                path = path.substring(n + 1);
            }
            filename = path;
        }
        return filename;
    }

    /**
     * Writes a true flag under "notfound_" plus the filename into the private "AudioCacheService"
     * preferences, which is the key mergeAndDelete reads to skip a file. apply writes
     * asynchronously. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        SharedPreferences prefs;
        if ((filename != null) && (filename.length() > 0))
        {
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Raises the reference count before showing the notification. Each call has to be matched by
     * exactly one decrement on some completion path, or the notification never goes away. Reusing
     * the same id replaces the notification rather than adding a second one.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Asks the updater to mark the download in the cache file that requested it
    private void startCacheUpdater(String cacheFilename, String key, String path, Intent extras)
    {
        // If any of the three values is null or empty no updater starts, so no updater result
        // follows for that uri.
        if ((cacheFilename != null) && !cacheFilename.isEmpty() && (key != null) && !key.isEmpty()
                && (path != null) && !path.isEmpty())
        {
            Intent intent = new Intent("com.calvidor.worshipsong.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (extras != null)
            {
                // Copies all extras of the downloader broadcast, including AUTOPLAY and
                // AUTOPLAY_INTENT, into the request. The three putExtra calls below run
                // afterwards, so they win over copied extras with the same keys.
                intent.putExtras(extras.getExtras());
            }
            intent.putExtra("com.calvidor.worshipsong.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra("com.calvidor.worshipsong.extra.KEY", key);
            intent.putExtra("com.calvidor.worshipsong.extra.PATH", path);
            // A service started this way must call startForeground soon after on API 26 and later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry, and the registry is created
     * on the first call.
     */
    public static void putCache(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null)
            {
                cacheMaps.put(filename, map);
            }
            else
            {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when the registry does not exist yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps != null)
            {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Skips the call when a save of the same file is still running. The map is registered under
     * the filename before the saver starts, and the intent carries only the name. Starting a save
     * of a different file replaces savingFilename, so the saver receiver will ignore the earlier
     * save's result.
     */
    private void saveCache(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFilename)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map for filename the active one and attaches this service's callbacks to it. In
     * the found branch, push merges the active map's entries into the found map before the switch.
     * currentFilename is updated last in both branches.
     */
    private void switchCache(String filename, boolean push)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null)
        {
            // There is no map for this file yet, so a fresh one serves as the active cache while
            // the loader reads the file. When LOADED arrives, switchCache(filename, true) runs
            // again and merges what this map collected into the loaded one. With push, it first
            // takes in the entries of the map it replaces.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = cacheListener;
            if (push && (previous != null))
            {
                cache.merge(previous);
            }
            putCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheListener;
            // The identity check stops a map from merging into itself. That case arises when
            // LOADED arrives and the registry still holds the same map that was made while the
            // load was running.
            if (push && (cache != null) && (map != cache))
            {
                map.merge(cache);
            }
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Works only for a file other than the current one. That file's map takes in the active map's
     * entries and becomes the active map, registered under currentFilename. The other file's
     * stored copy is deleted in the background and marked not found, and its registry entry is
     * dropped. Returns true only when a map for that file was found.
     */
    private boolean mergeCache(String filename)
    {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename))
        {
            AudioCacheMap merge = getCache(filename);
            if (merge != null)
            {
                merge.deleteCallback = deleteCallback;
                merge.statusListener = cacheListener;
                if ((merge != cache) && (cache != null))
                {
                    merge.merge(cache);
                }
                cache = merge;
                // Registers the merged map under the current name. If currentFilename is "",
                // putCache ignores the call.
                putCache(currentFilename, cache);

                // Resolves the name inside the app's private files directory, where the stored
                // cache file is looked for.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // The delete result is ignored. The not-found mark below is written whether or
                    // not the delete succeeded.
                    new FileDeleteTask(new FileDeleteTask.Callback()
                    {
                        public final void onResult(boolean success)
                        {
                        }
                    }).execute(path);
                }
                markNotFound(this, filename);
                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                {
                    // Only the registry entry goes; the map lives on as the active cache under
                    // currentFilename.
                    cacheMaps.remove(filename);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Skips a file whose load is already running. The loader gets only the filename. Clearing
     * pendingFilename here stops the saver receiver from starting the same load a second time.
     */
    final void startLoader(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }
    /**
     * Saves the active map under currentFilename only when changes are newer than the last save;
     * saveCache ignores an empty currentFilename.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            saveCache(currentFilename, cache);
        }
    }
    /**
     * Always saves the active map, not the registry entry for that name. setCurrentFile calls it
     * with the outgoing name before switching away.
     */
    private void saveCacheFor(String filename)
    {
        saveCache(filename, cache);
    }
    /**
     * Sent for downloads of the current file by FileDownloaderReceiver and for other files by
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
        intent.putExtra("com.calvidor.worshipsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used by deleteCallback and by the completion callback in deleteCache.
     */
    final void broadcastDeleted(String uri, String path)
	{
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
		intent.putExtra("com.calvidor.worshipsong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
    /**
     * Generic failure: FILE is "" and there is no ERROR_MESSAGE extra, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError()
    {
        // Broadcast
        Intent intent = new Intent();
        intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvidor.worshipsong.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Callers pass a uri as file, so for download and delete errors FILE names the audio uri.
     */
    final void broadcastErrorMessage(String file, String message)
	{
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvidor.worshipsong.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.calvidor.worshipsong.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
    /**
     * Sent by enqueueDownload when the entry is ready, its file exists and overwrite is off.
     */
    private void broadcastAlreadyInCache(String uri, String path)
    {
		// Broadcast
		final Intent intent = new Intent();
		intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
		intent.putExtra("com.calvidor.worshipsong.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
    /**
     * Strictly greater, so a change stamped in the same millisecond as a save counts as saved.
     * Example: changed 2000 and saved 2000 gives false; changed 2001 gives true.
     */
    private boolean hasPendingChanges()
    {
        boolean has = false;
        if (lastChangedTime > lastSavedTime)
        {
            has = true;
        }
        return has;
    }
    /**
     * A set, so adding an existing uri changes nothing. Both enqueueDownload and the DOWNLOADING
     * broadcast add to it.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }
    /**
     * The channel id "audio_cache" is the one onCreate creates on API 26 and later. The builder is
     * ongoing and alerts only once, so the frequent progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Applies downloader results to the active map. A broadcast counts as the current file when
     * its AUDIO_CACHE_FILENAME equals currentFilename; otherwise it is acted on only for uris the
     * active map already contains.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrentFile = false;

            String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.AUDIO_CACHE_FILENAME");
            if ((filename != null) && filename.equals(currentFilename))
            {
                isCurrentFile = true;
            }
            // This test stands apart from the else-if chain below. For DOWNLOADING, the DOWNLOADED
            // test after it fails and no branch of the chain matches either.
            if ("com.calvidor.worshipsong.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    // Marks the entry DOWNLOADING and records the uri as pending.
                    // activeDownloadCount is not raised here; only startForegroundNotification
                    // raises it.
                    if (isCurrentFile || cache.contains(uri))
                    {
                        String path = intent.getStringExtra("com.calvidor.worshipsong.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ("com.calvidor.worshipsong.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isCurrentFile || cache.contains(uri))
                    {
                        String path = intent.getStringExtra("com.calvidor.worshipsong.extra.TO_PATH");
                        // Two separate updates; each one that changes status reaches cacheListener
                        // and stamps lastChangedTime.
                        cache.setSaved(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.calvidor.worshipsong.extra.AUTOPLAY", false);
                        // A download for another cache file autoplays on the updater's result.
                        if (autoPlay && isCurrentFile)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calvidor.worshipsong.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Read before the uri is removed from pendingDownloads, because after the
                        // removal isPending would return false and the count would not be lowered.
                        boolean pending = isCurrentFile || isPending(uri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);
                        // Example: two downloads started bring the count to 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays. The second lowers
                        // it to 0, which saves pending changes and removes the notification.
                        if (pending)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This sits outside the contains check, so a download tagged with another
                    // cache file always goes to the updater with its path, whether or not the
                    // active map has the uri. The updater's result later settles the pending
                    // entry.
                    if (!isCurrentFile)
                    {
                        String path = intent.getStringExtra("com.calvidor.worshipsong.extra.TO_PATH");
                        startCacheUpdater(filename, uri, path, intent);
                    }
                }
            }
            else if ("com.calvidor.worshipsong.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isCurrentFile || cache.contains(uri))
                    {
                        // Byte counts arrive as longs, default 0, and are cast to int for the
                        // progress bar. Example: 512000 of 2048000 shows the bar a quarter full.
                        long progress = intent.getLongExtra("com.calvidor.worshipsong.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.calvidor.worshipsong.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.calvidor.worshipsong.extra.TO_PATH");

                        String name = "";
                        if (path != null)
                        {
                            name = getFileName(path);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.calvidor.worshipsong.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isCurrentFile || cache.contains(uri))
                    {
                        // CANCELLED records the status, then releases the pending entry and lowers
                        // the count, but only for the current file or for a pending uri.
                        cache.setStatus(uri, CacheItem.Status.CANCELLED);
                        boolean pending = isCurrentFile || isPending(uri);

                        if (pending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.calvidor.worshipsong.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isCurrentFile || cache.contains(uri))
                    {
                        // ERROR records the status. A non-empty message is rebroadcast with the
                        // uri as FILE; otherwise the generic error goes out.
                        cache.setStatus(uri, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.calvidor.worshipsong.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0))
                        {
                            // Broadcast
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.calvidor.worshipsong.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.calvidor.worshipsong.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        // Released on the same terms as CANCELLED: the current file or a pending
                        // uri.
                        if (isCurrentFile || isPending(uri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on results for the file in savingFilename. Each outcome clears savingFilename and
     * then starts any deferred load, so the load begins only after the saver has reported.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvidor.worshipsong.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Stamped when the result arrives, not when the save began. Example: save
                    // started at 1000, change at 1200, SAVED at 1300, so lastSavedTime 1300 is
                    // greater than 1200 and no changes count as pending.
                    lastSavedTime = System.currentTimeMillis();

                    // Broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // Shares the AudioCache CANCELLED action with loader cancellations; only
                    // FILENAME tells them apart.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // lastSavedTime is left unchanged, so the unsaved changes stay pending for the
                    // next save.
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0))
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of both normal loads and merge requests; the MERGE_AND_DELETE extra tells
     * them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvidor.worshipsong.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // Merge results come from mergeAndDelete, which starts the loader without
                    // setting loadingFilename, so they are handled without checking it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.calvidor.worshipsong.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        if (mergeCache(filename))
                        {
                            // Stamped only when a merge took place, which makes the merged entries
                            // count as unsaved.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFilename))
                    {
                        // Push keeps the entries gathered in the active map while the load ran.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }

                        // Stamping after the switch makes the merged map count as unsaved, so the
                        // next saveIfChanged writes it out.
                        lastChangedTime = System.currentTimeMillis();

                        // Broadcast
                        broadcastLoaded(filename);
                        // Cleared last, after the switch and the broadcast.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                // Acts only for the running normal load; any other name is ignored.
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvidor.worshipsong.extra.MERGE_AND_DELETE", false);
                // For a merge request, the file is marked so later mergeAndDelete calls skip it.
                // For a normal load, the result becomes a generic error.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvidor.worshipsong.extra.MERGE_AND_DELETE", false);
                // Errors of merge requests are dropped without a not-found mark, so a later
                // mergeAndDelete for the same file starts the loader again.
                if (!mergeAndDelete)
                {
                    if ((filename != null) && (filename.equals(loadingFilename)))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. Autoplay for those downloads fires here, because FileDownloaderReceiver fires
     * it only for downloads of the current file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // KEY carries the uri and PATH the local path, matching what startCacheUpdater put
                // in its request.
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.KEY");
                if ((uri != null) && (uri.length() > 0))
                {
                    String path = intent.getStringExtra("com.calvidor.worshipsong.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.calvidor.worshipsong.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.calvidor.worshipsong.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches, but only a still-pending uri
                    // lowers the count. isPending has already shown that pendingDownloads is not
                    // null.
                    if (isPending(uri))
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Element is no longer in the Pending downloads so don't call the stopForeground()
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.KEY");
                if ((uri != null) && (uri.length() > 0))
                {
                    // Updater cancellation and error send no broadcast of their own; they only
                    // release a pending uri and its share of the count.
                    if (isPending(uri))
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.KEY");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isPending(uri))
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each setter delegates to the active map and does nothing once onDestroy has set cache to
     * null.
     */
    public final void setProgress(String filename, int value)
    {
        if (cache != null)
        {
            cache.setProgress(filename, value);
        }
    }
    public final void setProgressStatus(String filename, int value, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setProgress(filename, value, status);
        }
    }
    public final void setSaved(String filename, boolean saved)
    {
        if (cache != null)
        {
            cache.setSaved(filename, saved);
        }
    }
    public final void setStatus(String filename, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(filename, status);
        }
    }
    /**
     * Does nothing for an empty name or the file already current. From one named file to another,
     * the active map is registered and saved under the old name, then the new file becomes active
     * without push, so old entries do not carry over. From no file at all, push carries the
     * entries collected so far into the new file's map. After onDestroy, when cache is null, the
     * switch runs without push.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFilename))
                {
                    return;
                }
                else
                {
                    if ((currentFilename != null) && (currentFilename.length() > 0))
                    {
                        putCache(currentFilename, cache);
                        saveCacheFor(currentFilename);
                    }
                    else
                    {
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            switchCache(filename, false);
        }
    }
    /**
     * False for a null uri or when no downloads are pending.
     */
    final boolean isPending(String uri)
    {
        return (pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri);
    }
    /**
     * Skips the current file and any file marked not found. The loader is started directly with
     * MERGE_AND_DELETE, bypassing startLoader, so loadingFilename is left alone and a normal load
     * can run at the same time. AudioCacheLoaderReceiver answers through mergeCache.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
                intent.putExtra("com.calvidor.worshipsong.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Plain download with overwrite and autoplay both off.
     */
    public final boolean download(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }
    /**
     * Returns true when the uri is already pending, or already cached with its file present and
     * overwrite off, or a download was started. Returns false when offline or when the uri is null
     * or empty. Every call for a uri that is not pending raises the foreground notification and
     * the counter before these checks, and lowers them again when it starts no download.
     */
    public final boolean enqueueDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;

        if (isPending(uri))
        {
            success = true;
        }
        else
        {
            // Resets the text that progress updates set, but keeps any progress bar already on the
            // shared builder.
            Notification notification = getNotificationBuilder().setContentText("").build();
            startForegroundNotification(notification);
            if ((cache != null) && (uri != null) && (uri.length() > 0))
            {
                // An entry that is ready but whose file is gone falls through to a new download.
                // Example: the map says ready, the file was removed, so success stays false and
                // the download is queued.
                if ((!overwrite) && cache.isReady(uri))
                {
                    String path = cache.getPath(uri);
                    File file = new File(path);
                    if (file.exists())
                    {
                        // Setting READY again goes through cacheListener and stamps
                        // lastChangedTime.
                        cache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, path);
                        success = true;
                    }
                }
                if (!success)
                {
                    if (ConnectivityChecker.isConnected())
                    {
                        cache.setStatus(uri, CacheItem.Status.QUEUED);
                        // The mkdirs result is ignored. The generated path is stored in the map
                        // and read back when building the intent.
                        File file = new File(cache.getDirectory());
                        file.mkdirs();
                        String path = cache.generatePath(uri);
                        cache.setPath(uri, path);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
                        intent.putExtra("com.calvidor.worshipsong.extra.TO_PATH", cache.getPath(uri));
                        intent.putExtra("com.calvidor.worshipsong.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.calvidor.worshipsong.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file current at start. If setCurrentFile
                        // switches away before it ends, FileDownloaderReceiver treats it as
                        // another file's download and hands it to the updater.
                        intent.putExtra("com.calvidor.worshipsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.calvidor.worshipsong.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra("com.calvidor.worshipsong.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.calvidor.worshipsong.extra.OVERWRITE", overwrite);
                        ArrayList<String> list = new ArrayList<String>();
                        // Asks the downloader to reject responses of these types, so an HTML page
                        // is not saved as audio.
                        list.add("text/html");
                        intent.putStringArrayListExtra("com.calvidor.worshipsong.extra.UNACCEPTABLE_MIME_TYPES", list);

                        startService(intent);
                        // Added only after the downloader has started, so the check below sees a
                        // pending uri and keeps the count raised.
                        addPendingDownload(uri);
                        success = true;
                    }
                    else
                    {
                        success = false;
                    }
                }
            }
            // Undoes this call's raise when no download became pending. Example: a ready entry
            // with its file present takes the count from 0 to 1 and back to 0, which saves pending
            // changes and removes the notification.
            if (!isPending(uri))
            {
                activeDownloadCount--;
                if (activeDownloadCount <= 0)
                {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return success;
    }
    /**
     * Returns false when offline or when the uri is null or empty. It returns true for a ready
     * entry even though the delete finishes later, and even when the stored path is empty and
     * nothing changes. Entries that are not ready are left untouched.
     */
    public final boolean deleteCache(final String uri)
    {
        boolean success = false;

        if ((cache != null) && (uri != null) && (uri.length() > 0))
        {
            if (ConnectivityChecker.isConnected())
            {
                if (cache.isReady(uri))
                {
                    final String path = cache.getPath(uri);
                    if ((path != null) && (path.length() > 0))
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.Callback()
                            {
                                // Runs when the background delete ends. On success the entry
                                // becomes unsaved and READY, and DELETED is broadcast; on failure
                                // an error message with the path is broadcast.
                                public final void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setSaved(uri, false);
                                        cache.setStatus(uri, CacheItem.Status.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the entry is updated at once and no
                            // broadcast is sent.
                            cache.setSaved(uri, false);
                            cache.setStatus(uri, CacheItem.Status.READY);
                        }
                    }
                    success = true;
                }
            }
            else
            {
                success = false;
            }
        }
        return success;
    }
    /**
     * Acts only on QUEUED or DOWNLOADING entries. The downloader's answer returns as a CANCELLED
     * broadcast to FileDownloaderReceiver, which releases the pending entry.
     */
    public final void cancelDownload(String uri)
    {
        if ((cache != null) && (uri != null) && (uri.length() > 0))
        {
            CacheItem.Status status = cache.getStatus(uri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent = new Intent("com.calvidor.worshipsong.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
                intent.putExtra("com.calvidor.worshipsong.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calvidor.worshipsong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
    /**
     * The getters below read the active map and fall back to CacheItem.empty(), false or "" once
     * onDestroy has set cache to null.
     */
    public final CacheItem getItem(String uri)
    {
        if (cache != null)
        {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    public final boolean containsItem(String uri)
    {
        if (cache != null)
        {
            return cache.contains(uri);
        }
        return false;
    }
    public final boolean isReady(String uri)
    {
        if (cache != null)
        {
            return cache.isReady(uri);
        }
        return false;
    }
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }
    public final String getPath(String uri)
    {
        if (cache != null)
        {
            return cache.getPath(uri);
        }
        return "";
    }
    public final String getName(String uri)
    {
        if (cache != null)
        {
            return cache.getName(uri);
        }
        return "";
    }
    /**
     * Sent when the downloader reports that a download for a tracked uri has begun.
     */
    private void broadcastDownloading(String uri, String path)
    {
        // Broadcast
        final Intent intent = new Intent();
        intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvidor.worshipsong.extra.FROM_URI", uri);
        intent.putExtra("com.calvidor.worshipsong.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        // Broadcast
        final Intent intent = new Intent();
        intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both saver and loader cancellations.
     */
    final void broadcastCancelled(String filename)
    {
        // Broadcast
        final Intent intent = new Intent();
        intent.setAction("com.calvidor.worshipsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvidor.worshipsong.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first, because every receiver registration below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

        // On API 26 and later the channel must exist before a notification uses its id. It is
        // created quiet: low importance, no badge, lights or vibration, and hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally made the map already; this replaces it only when it is
        // missing or the EMPTY sentinel, then attaches cacheListener, which the initializer did
        // not.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = cacheListener;

        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.calvidor.worshipsong.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.calvidor.worshipsong.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.calvidor.worshipsong.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.calvidor.worshipsong.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.calvidor.worshipsong.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.calvidor.worshipsong.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.calvidor.worshipsong.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.calvidor.worshipsong.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset together with its receiver's registration, so no stale save blocks saveCache.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.calvidor.worshipsong.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.calvidor.worshipsong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.calvidor.worshipsong.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.calvidor.worshipsong.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.calvidor.worshipsong.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast reaches them while the service is torn
        // down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set. It can start the saver for the current file before the
        // map's callbacks are detached and cache becomes null.
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; START and SET_ITEM do nothing.
        String action = intent.getAction();
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
            // An empty name falls back to the current file. With ONLY_IF_CHANGED the save runs
            // only when changes are pending, and either way the active map is what gets saved.
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.calvidor.worshipsong.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged)
            {
                if (hasPendingChanges())
                {
                    saveCacheFor(filename);
                }
            }
            else
            {
                saveCacheFor(filename);
            }
        }
        else
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.calvidor.worshipsong.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
            {
                if ((currentFilename != null) && (currentFilename.length() > 0))
                {
                    filename = currentFilename;
                }
            }
            // The load result is applied only if this name is still currentFilename when LOADED
            // arrives.
            startLoader(filename);
        }
        else
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.calvidor.worshipsong.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.calvidor.worshipsong.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvidor.worshipsong.extra.AUTOPLAY_INTENT");
            // Return value is ignored; the outcome reaches listeners through broadcasts.
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.calvidor.worshipsong.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.calvidor.worshipsong.extra.FROM_URI");
            deleteCache(uri);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        // always call this at the end
        super.onLowMemory();
    }
}
