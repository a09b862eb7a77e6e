/*
 * Holds a track's title, artist and album tags. read pulls them from a file with
 * MediaMetadataRetriever and always releases the retriever.
 */
package com.calvidor.worshipsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    public TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    /**
     * Reads the tags of the file; throws a RuntimeException when the file is not media.
     * @return The tags, or null when the file has none.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // extractMetadata gives null for a tag the file lacks. The result is null only when
            // all three tags are missing, so a file with just a title yields a TrackInfo with null
            // artist and album.
            return (title == null && artist == null && album == null) ? null : new TrackInfo(title, artist, album);
        } finally {
            try {
                // Released in finally, so the retriever is freed even when setDataSource throws.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
