/*
 * Runs two player activities end to end through Harness with one script. A first launch shows the
 * three titles and saves the playlist, and a second launch loads it back. Tapping a track whose
 * file exists starts AudioService playing, while tapping one whose file is absent produces an
 * error message naming it. Long taps show track info built from media metadata and playlist
 * descriptions, or a toast when the metadata can't be read. The two tests differ only in the
 * broadcast prefix they watch and the field that holds the last error text.
 */
package com.calvidor.worshipsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Created at the top of playsAndShowsInfo, before start(), because start waits through it.
     */
    private Harness android;

    /** Starts the player as the launcher does and waits until it shows the tracks. */
    private <T extends Audioplayer_1615858772_36282fb266> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume, as a launch does.
        T player = Robolectric.buildActivity(type).setup().get();
        // Three is the number of titles the script expects.
        android.await(() -> player.tracks.size() == 3);
        // One more idle lets the RecyclerView lay out its rows before titles() reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    static List<String> titles(Audioplayer_1615858772_36282fb266 player) {
        // Only rows that are laid out are read. Each row is cast to TextView.
        RecyclerView grid = player.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String trackFile(String name, byte[] content) throws IOException {
        // The file goes into the directory that AudioCacheMap.EMPTY reports. mkdirs creates that
        // directory when it doesn't exist yet.
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private String infoShown() {
        // ProgressDialog is itself an AlertDialog, so it is excluded. The wait continues until the
        // info dialog, not a progress dialog, is the latest one.
        android.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Dismissing and resetting means the next call waits for a new dialog rather than
        // returning this one again.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    private void playsAndShowsInfo(Class<? extends Audioplayer_1615858772_36282fb266> type, String managerPrefix,
            Function<Audioplayer_1615858772_36282fb266, String> lastMessage) throws IOException {
        android = new Harness(managerPrefix + "broadcast.");
        List<String> expected = Arrays.asList("Amazing Grace", "Holy, Holy, Holy", "Be Thou My Vision");
        assertEquals(expected, titles(start(type)));
        // Waits for the first launch's save before relaunching, so the second launch has a file to
        // load. Clearing the list leaves only the second launch's broadcasts for the
        // PLAYLIST_LOADED check.
        android.awaitBroadcast("PLAYLIST_SAVED");
        android.broadcasts.clear();
        Audioplayer_1615858772_36282fb266 player = start(type);
        assertEquals(expected, titles(player));
        assertNotNull(android.last("PLAYLIST_LOADED"));

        String holy = trackFile("holy_holy_holy.mp3", new byte[] {1, 2, 3});
        // Registers a 180000 ms track with no preparation delay for this path, so the media player
        // shadow can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(holy), new ShadowMediaPlayer.MediaInfo(180000, 0));
        RecyclerView grid = player.findViewById(R.id.tracks);
        // Row 1 is "Holy, Holy, Holy", the only track whose file exists. Playing it should set the
        // shared playlist's currentIndex to 1.
        grid.getChildAt(1).performClick();
        AudioService audio = android.service(AudioService.class);
        android.await(() -> audio.player != null && audio.player.isPlaying());
        assertEquals(1, AudioService.getPlaylist().currentIndex);

        // No file is written for row 0, so playing it fails, and the error text must name
        // amazing_grace.mp3.
        grid.getChildAt(0).performClick();
        android.await(() -> lastMessage.apply(player) != null);
        assertTrue(lastMessage.apply(player).contains("amazing_grace.mp3"));

        // Metadata is keyed by the file path, so the info dialog for row 1 can read a title, an
        // artist and an album.
        ShadowMediaMetadataRetriever.addMetadata(holy, MediaMetadataRetriever.METADATA_KEY_TITLE, "Holy, Holy, Holy!");
        ShadowMediaMetadataRetriever.addMetadata(holy, MediaMetadataRetriever.METADATA_KEY_ARTIST, "John B. Dykes");
        ShadowMediaMetadataRetriever.addMetadata(holy, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        grid.getChildAt(1).performLongClick();
        String info = infoShown();
        // Title, artist and album each sit on their own line, and the track's description appears
        // as well.
        assertTrue(info, info.contains("Holy, Holy, Holy!\nJohn B. Dykes\nHymns\n"));
        assertTrue(info, info.contains("Reginald Heber, 1826"));

        // Row 0 has no file and no metadata, yet its dialog still includes the description.
        grid.getChildAt(0).performLongClick();
        assertTrue(infoShown().contains("John Newton, 1779"));

        String vision = trackFile("be_thou_my_vision.mp3", new byte[] {4});
        // The retriever throws for this file, so the long tap must end in the toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(vision), new IllegalArgumentException("not audio"));
        grid.getChildAt(2).performLongClick();
        android.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerShowsPlaysAndDescribesTracks() throws IOException {
        playsAndShowsInfo(Audioplayer_1615858772_36282fb266.class,
                "com.calvidor.worshipsong.Audioplayer_1615858772_36282fb266.PlaylistManager.", player -> player.lastTrackMessage);
    }

    @Test
    public void earlierPlayerShowsPlaysAndDescribesTracks() throws IOException {
        playsAndShowsInfo(Audioplayer_1615857753_2a82c23e15.class,
                "com.calvidor.worshipsong.Audioplayer_1615857753_2a82c23e15.PlaylistManager.",
                player -> ((Audioplayer_1615857753_2a82c23e15) player).errorMessage);
    }
}
