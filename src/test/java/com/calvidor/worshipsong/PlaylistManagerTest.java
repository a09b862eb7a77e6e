/*
 * Drives three PlaylistManager services with intents through Harness, then checks their
 * broadcasts, stored status and shared playlist. runsItsJobs is one script for all three. It takes
 * the manager class and action prefix, plus method references to seed the current playlist, read
 * it back, read the status and build a load intent, because the managers name those methods
 * differently. The remaining tests exercise Audioplayer_1615858772_36282fb266_PlaylistManager
 * alone. They cover the load outcome by file age, presence and content, the filename rules of
 * expand and save, and how the status queries read a stored status string.
 */
package com.calvidor.worshipsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share one key prefix for every manager, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.calvidor.worshipsong.PlaylistManager.extra.";
    private static final String THIRD_PREFIX = "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Harness android;

    /**
     * The four resource ids name parallel arrays of files, titles, descriptions and track types,
     * which expand turns into tracks. The save flag asks for the expanded playlist to be written
     * to the filename.
     */
    private Intent expand(Class<? extends Service> manager, String prefix, String filename, boolean save) {
        // An explicit component lets Harness.start find the service class.
        return new Intent(prefix + "action.EXPAND", null, android.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private Intent action(Class<? extends Service> manager, String prefix, String action, String filename) {
        // The filename may be null, as the CANCEL step passes.
        return new Intent(prefix + "action." + action, null, android.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Seeds, expands and saves, loads, saves again, then cancels, as a client of the manager does. */
    private void runsItsJobs(Class<? extends Service> manager, String prefix, Consumer<Playlist> seed,
            Supplier<Playlist> current, Function<ContextWrapper, ?> status,
            BiFunction<Context, String, Intent> createLoadIntent) throws IOException {
        android = new Harness(prefix + "broadcast.");
        // The seeded id "worship" is what the EXPANDED and LOADED broadcasts must echo back.
        Playlist seeded = new Playlist("worship", "Worship");
        seeded.author = "Choir";
        seed.accept(seeded);
        android.start(expand(manager, prefix, "worship.xml", true));
        // Expand-and-save must end in PLAYLIST_SAVED carrying the requested filename. After that,
        // the playlist has tracks from the resource arrays and is the same object AudioService
        // plays from.
        assertEquals("worship.xml", android.awaitBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("worship", android.last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED.name(), status.apply(android.app).toString());
        assertEquals("Be Thou My Vision", current.get().tracks.get(2).title);
        assertSame(current.get(), AudioService.getPlaylist());

        // Clearing the current playlist forces the next load to read the file rather than reuse
        // the one in memory.
        seed.accept(null);
        android.start(createLoadIntent.apply(android.app, "worship.xml"));
        assertEquals("worship", android.awaitBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load that succeeds leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH.name(), status.apply(android.app).toString());
        Playlist loaded = current.get();
        assertEquals(3, loaded.tracks.size());
        assertEquals("holy_holy_holy.mp3", loaded.tracks.get(1).filename);
        // Filename, description and track type of track 1 must survive the write and the read.
        assertEquals("Reginald Heber, 1826", loaded.tracks.get(1).description);
        assertEquals("song", loaded.tracks.get(1).trackType);
        assertSame(loaded, AudioService.getPlaylist());

        // Clearing means the wait below sees this save's PLAYLIST_SAVED, not the earlier one.
        android.broadcasts.clear();
        android.start(action(manager, prefix, "SAVE", "copy.xml"));
        android.awaitBroadcast("PLAYLIST_SAVED");
        assertTrue(android.app.getFileStreamPath("copy.xml").exists());

        // "<songs>" is unclosed and has a root the loader doesn't expect, so loading it must fail
        // with ERROR_LOADING.
        Files.write(android.app.getFileStreamPath("bad.xml").toPath(), "<songs>".getBytes(StandardCharsets.UTF_8));
        android.start(createLoadIntent.apply(android.app, "bad.xml"));
        android.awaitBroadcast("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status.apply(android.app).toString());

        // A CANCEL sent before the load turns that load's outcome into an ERROR broadcast with
        // CANCELLED_LOADING.
        android.start(action(manager, prefix, "CANCEL", null));
        android.start(createLoadIntent.apply(android.app, "worship.xml"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), android.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The list was cleared at the save step, so any PLAYLIST_LOADED found here could only come
        // from the cancelled load.
        assertNull(android.last("PLAYLIST_LOADED"));
    }

    @Test
    public void firstManagerRunsItsJobs() throws IOException {
        runsItsJobs(Audioplayer_1615594978_93cf30b1d1_PlaylistManager.class,
                "com.calvidor.worshipsong.Audioplayer_1615594978_93cf30b1d1.PlaylistManager.",
                Audioplayer_1615594978_93cf30b1d1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615594978_93cf30b1d1_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1615594978_93cf30b1d1_PlaylistManager::readStatus,
                Audioplayer_1615594978_93cf30b1d1_PlaylistManager::createLoadIntent);
    }

    @Test
    public void secondManagerRunsItsJobs() throws IOException {
        runsItsJobs(Audioplayer_1615857753_2a82c23e15_PlaylistManager.class,
                "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.",
                Audioplayer_1615857753_2a82c23e15_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1615857753_2a82c23e15_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1615857753_2a82c23e15_PlaylistManager::getStatus,
                Audioplayer_1615857753_2a82c23e15_PlaylistManager::createLoadIntent);
    }

    @Test
    public void thirdManagerRunsItsJobs() throws IOException {
        runsItsJobs(Audioplayer_1615858772_36282fb266_PlaylistManager.class, THIRD_PREFIX,
                Audioplayer_1615858772_36282fb266_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1615858772_36282fb266_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1615858772_36282fb266_PlaylistManager::readStatus,
                Audioplayer_1615858772_36282fb266_PlaylistManager::createLoadIntent);
    }

    private void writePlaylist(String name, long timestamp) throws IOException {
        // A minimal playlist with one track, currentIndex 1 and repeat on, which the load test
        // reads back. The timestamp is the only part that varies.
        String xml = "<?xml version='1.0' encoding='UTF-8'?><playlist id=\"p\" title=\"P\" timestamp=\"" + timestamp
                + "\" currentIndex=\"1\" repeat=\"true\" shuffle=\"false\" position=\"0\">"
                + "<track filename=\"a.mp3\" title=\"A\" description=\"\" trackType=\"song\" /></playlist>";
        Files.write(android.app.getFileStreamPath(name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Loads with the default one-day age limit; returns the status the outcome carries. */
    private String load(String filename) {
        // Clearing makes broadcasts.get(0) this load's outcome.
        android.broadcasts.clear();
        Intent load = new Intent(THIRD_PREFIX + "action.LOAD", null, android.app, Audioplayer_1615858772_36282fb266_PlaylistManager.class);
        // A null filename leaves the extra out entirely, which is a different case from an empty
        // string.
        if (filename != null) {
            load.putExtra(EXTRA + "FILENAME", filename);
        }
        android.start(load);
        android.await(() -> !android.broadcasts.isEmpty());
        Intent outcome = android.broadcasts.get(0);
        // Yields e.g. "broadcast.PLAYLIST_NOT_LOADED STALE". A successful load carries no STATUS
        // extra, so it reads "... null".
        return outcome.getAction().substring(THIRD_PREFIX.length()) + " " + outcome.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadChecksAgeFileAndContent() throws IOException {
        android = new Harness(THIRD_PREFIX + "broadcast.");
        long now = System.currentTimeMillis();
        // An hour old is within the one-day limit. Two days old is stale, and so is a timestamp a
        // day in the future.
        writePlaylist("hour.xml", now - 3600 * 1000L);
        writePlaylist("old.xml", now - 2 * DAY);
        writePlaylist("future.xml", now + DAY);
        Files.write(android.app.getFileStreamPath("bad.xml").toPath(), "<songs>".getBytes(StandardCharsets.UTF_8));

        assertEquals("broadcast.PLAYLIST_LOADED null", load("hour.xml"));
        assertEquals(1, Audioplayer_1615858772_36282fb266_PlaylistManager.getLoadedPlaylist().currentIndex);
        assertTrue(Audioplayer_1615858772_36282fb266_PlaylistManager.getLoadedPlaylist().repeat);
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", load("old.xml"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", load("future.xml"));
        // A missing file gives NOT_FOUND, while a file that won't parse gives ERROR_LOADING.
        assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", load("none.xml"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", load("bad.xml"));
        // Empty and absent filenames both fail with ERROR rather than PLAYLIST_NOT_LOADED. The
        // outcome echoes the filename extra only when one was given.
        assertEquals("broadcast.ERROR ERROR_LOADING", load(""));
        assertEquals("", android.broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("broadcast.ERROR ERROR_LOADING", load(null));
        assertFalse(android.broadcasts.get(0).hasExtra(EXTRA + "FILENAME"));

        // A cancel that came while the load ran wins over the playlist it read.
        android.start(new Intent(THIRD_PREFIX + "action.CANCEL", null, android.app, Audioplayer_1615858772_36282fb266_PlaylistManager.class));
        assertEquals("broadcast.ERROR CANCELLED_LOADING", load("hour.xml"));
    }

    @Test
    public void expandSavesOnlyWithAFilename() {
        // An empty filename still expands, but nothing is saved. settle() gives a save time to
        // happen before the status is checked and found still EXPANDED.
        android = new Harness(THIRD_PREFIX + "broadcast.");
        Class<Audioplayer_1615858772_36282fb266_PlaylistManager> manager = Audioplayer_1615858772_36282fb266_PlaylistManager.class;
        Audioplayer_1615858772_36282fb266_PlaylistManager.setLoadedPlaylist(new Playlist("p", "P"));
        android.start(expand(manager, THIRD_PREFIX, "", true));
        android.awaitBroadcast("PLAYLIST_EXPANDED");
        android.settle();
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1615858772_36282fb266_PlaylistManager.readStatus(android.app));

        // With save requested and no filename at all, the outcome is ERROR_SAVING.
        android.start(expand(manager, THIRD_PREFIX, null, true));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), android.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        // With no loaded playlist, SAVE fails with ERROR_SAVING, and expanding fails with
        // ERROR_EXPANDING without writing x.xml. The list was cleared first, so the two ERROR
        // broadcasts are exactly those two failures.
        Audioplayer_1615858772_36282fb266_PlaylistManager.setLoadedPlaylist(null);
        android.broadcasts.clear();
        android.start(action(manager, THIRD_PREFIX, "SAVE", "x.xml"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), android.awaitBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        android.start(expand(manager, THIRD_PREFIX, "x.xml", true));
        android.await(() -> android.broadcasts.size() == 2);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), android.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(android.app.getFilesDir(), "x.xml").exists());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        android = new Harness();
        // Each line gives a stored status, then the expected isLoading, isSaving and isExpanding.
        // For example, EXPANDING counts as all three true and SAVED as none.
        String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false true false", "SAVED false false false"};
        for (String line : expected) {
            String name = line.split(" ")[0];
            // The preferences file is the prefix without its trailing dot, and the status is
            // stored under the key "STATUS". commit() writes synchronously, so the query right
            // after sees the new value.
            android.app.getSharedPreferences(THIRD_PREFIX.substring(0, THIRD_PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", name).commit();
            assertEquals(line, name + " " + Audioplayer_1615858772_36282fb266_PlaylistManager.isLoading(android.app)
                    + " " + Audioplayer_1615858772_36282fb266_PlaylistManager.isSaving(android.app)
                    + " " + Audioplayer_1615858772_36282fb266_PlaylistManager.isExpanding(android.app));
        }
    }
}
