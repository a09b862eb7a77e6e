/*
 * Robolectric tests drive AudioCacheService through its binder, its start intents and its local
 * broadcasts. A local HTTP server serves SONG, with path prefixes that choose a 404, an HTML type
 * or a stalled body. The tests cover downloading, errors, cancelling and deleting; saving,
 * loading, switching and merging cache files; eviction over capacity; the foreground notification;
 * and refusal while offline.
 */
package com.calvidor.worshipsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.calvidor.worshipsong.AudioCache.action.";
    private static final String EXTRA = "com.calvidor.worshipsong.extra.";
    /**
     * 100000 bytes, so the downloaded file's length can be checked against SONG.length.
     */
    private static final byte[] SONG = new byte[100000];

    /**
     * Holds every /slow/ response after its first 20000 bytes until counted down. tearDown counts
     * it down so that stalled server threads end.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Harness android;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing/ paths get 404 with -1, meaning no body; the writes that follow fail and
            // are caught below. Other paths declare the full SONG length.
            exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, path.startsWith("/missing/") ? -1 : SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 20000 bytes are flushed at once, so the client can reach DOWNLOADING
                // before a slow response stalls.
                out.write(SONG, 0, 20000);
                out.flush();
                if (slow) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 20000, SONG.length - 20000);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        android = new Harness("com.calvidor.worshipsong.AudioCache.broadcast.");
        // The connectivity flag is static, so each test sets it here rather than relying on what
        // an earlier test left.
        setConnected(true);
        service = bind();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Binds as a client does and returns the service the binder hands out. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        AudioCacheService created = android.service(AudioCacheService.class);
        // Binds as a client would: the IBinder from onBind is cast to ServiceBinder and unwrapped.
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent(android.app, AudioCacheService.class))).getService();
    }

    private void setConnected(boolean connected) {
        // Delivers a connectivity broadcast straight to a receiver instance; EXTRA_NO_CONNECTIVITY
        // is the inverse of connected.
        new ConnectivityChecker().onReceive(android.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(ACTION + action, null, android.app, AudioCacheService.class);
        // Only String and Boolean values become extras; any other value sends the action with no
        // extra.
        if (value instanceof String) {
            intent.putExtra(EXTRA + extra, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        }
        android.start(intent);
    }

    private void awaitStatus(String uri, CacheItem.Status status) {
        android.await(() -> service.getItem(uri).status == status);
    }

    private File writeCacheFile(String name, String... lines) throws IOException {
        File file = android.app.getFileStreamPath(name);
        // Lines are joined with newlines and end with one. Each cache entry is uri, status, saved,
        // progress and path, separated by tabs.
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() {
        String uri = base + "/songs/amazing-grace.mp3";
        Intent autoplay = new Intent("test.AUTOPLAY");
        Intent download = new Intent(ACTION + "DOWNLOAD", null, android.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(android.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        android.start(download);
        // The item is QUEUED as soon as the start intent is handled, before any download work.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);

        Intent downloaded = android.awaitBroadcast("DOWNLOADED");
        String path = service.getPath(uri);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), "amazing-grace.mp3").getPath(), path);
        assertEquals("amazing-grace.mp3", service.getName(uri));
        assertEquals(SONG.length, new File(path).length());
        assertTrue(service.isReady(uri));
        assertTrue(android.actions().contains("DOWNLOADING"));
        // The autoplay PendingIntent requested with the download is sent once the file is in the
        // cache.
        assertEquals("test.AUTOPLAY", shadowOf(android.app).getBroadcastIntents().get(0).getAction());

        // A uri already cached is not fetched again. download still returns true, and
        // ALREADY_IN_CACHE names the same path.
        assertTrue(service.download(uri));
        assertEquals(path, android.awaitBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAreReported() {
        String missing = base + "/missing/song.mp3";
        String page = base + "/songs/login.html";
        assertTrue(service.download(missing));
        awaitStatus(missing, CacheItem.Status.ERROR);
        assertTrue(service.download(page));
        awaitStatus(page, CacheItem.Status.ERROR);
        // A refused content type leaves no file at the item's path.
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.isReady(page));
    }

    @Test
    public void cancelsARunningDownload() {
        String uri = base + "/slow/hymn.mp3";
        assertTrue(service.download(uri));
        // The server has stalled after 20000 bytes, so the download is still running when the
        // cancel arrives.
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        service.cancelDownload(uri);
        android.runStarted();
        // Releasing the stall lets the next read return. FileDownloader's check after each read
        // then takes the cancel flag and deletes the part file.
        release.countDown();
        awaitStatus(uri, CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deletesACachedFile() {
        String uri = base + "/songs/psalm.mp3";
        service.download(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);
        String path = service.getPath(uri);
        send("DELETE", "FROM_URI", uri);
        // The DELETED broadcast names the removed path, and the entry goes back to READY rather
        // than disappearing.
        assertEquals(path, android.awaitBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isReady(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void savesTheMapOnlyWhenAskedOrChanged() throws IOException {
        service.setCurrentFile("save.cache");
        android.awaitBroadcast("ERROR"); // no such file yet: the new map stays
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        android.settle();
        // Nothing has changed since the failed load, so ONLY_IF_CHANGED writes no file.
        assertFalse(android.app.getFileStreamPath("save.cache").exists());

        service.setStatus("http://songs/one.mp3", CacheItem.Status.ERROR);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertEquals("save.cache", android.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        String text = new String(Files.readAllBytes(android.app.getFileStreamPath("save.cache").toPath()), StandardCharsets.UTF_8);
        // The path is empty here, which leaves a trailing tab.
        assertEquals("http://songs/one.mp3\tERROR\tfalse\t0\t\n", text);

        android.broadcasts.clear();
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        android.settle();
        // Nothing has changed since the last save, so no SAVED arrives this time.
        assertNull(android.last("SAVED"));
        // A FILENAME extra saves a copy under that name even though nothing changed.
        send("SAVE_CACHE", "FILENAME", "copy.cache");
        android.awaitBroadcast("SAVED");
        assertTrue(android.app.getFileStreamPath("copy.cache").exists());
    }

    @Test
    public void loadsTheCurrentFileMergingTheActiveEntriesOverIt() throws IOException {
        writeCacheFile("load.cache", "u1\tDOWNLOADED\ttrue\t100\t/music/u1.mp3", "u2\tDOWNLOADED\ttrue\t100\t/music/u2.mp3");
        service.setCurrentFile("load.cache");
        // Set right after the switch and before LOADED. The test expects this in-memory entry to
        // win over the file's DOWNLOADED entry for u2.
        service.setStatus("u2", CacheItem.Status.ERROR);
        android.awaitBroadcast("LOADED");
        assertTrue(service.isReady("u1"));
        assertEquals("/music/u1.mp3", service.getPath("u1"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("u2").status);

        writeCacheFile("load.cache", "u3\tREADY\ttrue\t0\t/music/u3.mp3");
        android.broadcasts.clear();
        // An empty FILENAME reloads the current file. Entries loaded earlier, like u1, remain.
        send("LOAD_CACHE", "FILENAME", "");
        android.awaitBroadcast("LOADED");
        assertTrue(service.isReady("u3"));
        assertTrue(service.containsItem("u1"));

        writeCacheFile("load.cache", "not a cache entry");
        android.broadcasts.clear();
        send("LOAD_CACHE", "FILENAME", "load.cache");
        // A line that is not a tab-separated entry makes the load fail with ERROR, and the map
        // keeps what it had.
        android.awaitBroadcast("ERROR");
        assertTrue(service.isReady("u3"));
    }

    @Test
    public void switchingFilesSavesTheOldMapAndKeepsTheirEntriesApart() throws IOException {
        service.setCurrentFile("first.cache");
        service.setStatus("a", CacheItem.Status.ERROR);
        writeCacheFile("second.cache", "b\tDOWNLOADED\ttrue\t100\t/music/b.mp3");
        service.setCurrentFile("second.cache");
        // Switching files saves the old map under its own name first, then loads the new file.
        assertEquals("first.cache", android.awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        android.awaitBroadcast("LOADED");
        assertTrue(service.isReady("b"));
        // Entries of the old file are not carried into the new one.
        assertFalse(service.containsItem("a"));
        assertTrue(new String(Files.readAllBytes(android.app.getFileStreamPath("first.cache").toPath())).startsWith("a\tERROR"));
    }

    @Test
    public void theFirstCurrentFileKeepsTheEntriesGatheredBeforeIt() throws IOException {
        service.setStatus("early", CacheItem.Status.ERROR);
        writeCacheFile("evensong.cache", "b\tDOWNLOADED\ttrue\t100\t/music/b.mp3");
        service.setCurrentFile("evensong.cache");
        // Entries gathered before any current file was set survive the first file's load and are
        // merged with it.
        assertTrue(service.containsItem("early"));
        android.awaitBroadcast("LOADED");
        assertTrue(service.isReady("b"));
        assertEquals(CacheItem.Status.ERROR, service.getItem("early").status);
    }

    @Test
    public void mergesAnotherFileInAndDeletesIt() throws IOException {
        service.setCurrentFile("main.cache");
        File other = writeCacheFile("old.cache", "c\tDOWNLOADED\ttrue\t100\t/music/c.mp3");
        service.mergeAndDelete("old.cache");
        android.await(() -> service.isReady("c") && !other.exists());
        // After the merge, the old file is gone from disk and getCache returns null for it.
        assertNull(AudioCacheService.getCache("old.cache"));

        // Flagged as gone: not asked for again.
        writeCacheFile("old.cache", "d\tDOWNLOADED\ttrue\t100\t/music/d.mp3");
        service.mergeAndDelete("old.cache");
        android.settle();
        assertFalse(service.containsItem("d"));
    }

    @Test
    public void recordsADownloadForAnotherCacheFileInThatFile() throws IOException {
        // The download starts while requesting.cache is current and finishes after the switch to
        // other.cache. It is recorded in requesting.cache, not in the new current map.
        String uri = base + "/slow/carol.mp3";
        service.setCurrentFile("requesting.cache");
        android.awaitBroadcast("ERROR");
        service.download(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);
        String path = service.getPath(uri);
        service.setCurrentFile("other.cache");
        release.countDown();
        Intent downloaded = android.awaitBroadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap recorded = AudioCacheMap.read(android.app.getFileStreamPath("requesting.cache"), 10);
        assertTrue(recorded.isReady(uri));
        assertEquals(path, recorded.getPath(uri));
        assertFalse(service.containsItem(uri));
    }

    @Test
    public void setItemCallsChangeStatusAndReadiness() {
        String uri = "http://songs/two.mp3";
        service.setSaved(uri, true);
        // Progress is stored with the status, and DOWNLOADING does not make the item ready; the
        // later DOWNLOADED does.
        service.setProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        assertEquals(40, service.getItem(uri).progress);
        assertFalse(service.isReady(uri));
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        assertTrue(service.isReady(uri));
        android.await(() -> android.actions().size() == 2);
        // The last STATUS_CHANGE broadcast carries the status name as text.
        assertEquals("DOWNLOADED", android.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void overCapacityTheLeastRecentlyUsedFileIsDeleted() throws IOException {
        File dir = new File(service.getCacheDirectory());
        dir.mkdirs();
        File first = new File(dir, "first.mp3");
        File second = new File(dir, "second.mp3");
        new FileOutputStream(first).close();
        new FileOutputStream(second).close();
        // Exactly the default capacity of entries, so one more entry passes it.
        String[] lines = new String[AudioCacheService.getDefaultCacheSize()];
        lines[0] = "first\tDOWNLOADED\ttrue\t100\t" + first;
        lines[1] = "second\tDOWNLOADED\ttrue\t100\t" + second;
        for (int i = 2; i < lines.length; i++) {
            lines[i] = "u" + i + "\tREADY\tfalse\t0\t";
        }
        writeCacheFile("full.cache", lines);
        service.setCurrentFile("full.cache");
        android.awaitBroadcast("LOADED");
        // The test expects this lookup to count as a use of first, leaving second as the least
        // recently used file to delete.
        assertTrue(service.isReady("first"));
        service.setStatus("newest", CacheItem.Status.QUEUED);
        // Adding newest goes past capacity, so second's file is deleted and its entry removed.
        assertEquals("second", android.awaitBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(service.containsItem("second"));
    }

    @Test
    public void foregroundShowsProgressUntilTheLastPendingDownloadEnds() {
        String slow = base + "/slow/anthem.mp3";
        String quick = base + "/songs/chorus.mp3";
        service.download(quick);
        service.download(slow);
        assertTrue(service.download(slow)); // already pending: not counted again
        awaitStatus(quick, CacheItem.Status.DOWNLOADED);
        awaitStatus(slow, CacheItem.Status.DOWNLOADING);
        NotificationManager notifications = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the slow download runs, the download notification's text is its file name.
        android.await(() -> "anthem.mp3".equals(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TEXT)));
        assertFalse(shadowOf(service).isForegroundStopped());
        release.countDown();
        awaitStatus(slow, CacheItem.Status.DOWNLOADED);
        // Foreground ends only once the last pending download, the slow one, has finished.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadsAndDeletesAreRefused() {
        String uri = base + "/songs/psalm.mp3";
        service.download(uri);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);
        setConnected(false);
        // Offline, deleteCache and download both return false. No downloader service is started,
        // and the cached file stays on disk.
        assertFalse(service.deleteCache(uri));
        assertFalse(service.download(base + "/songs/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(android.app).getNextStartedService());
        assertTrue(new File(service.getPath(uri)).exists());
    }
}
