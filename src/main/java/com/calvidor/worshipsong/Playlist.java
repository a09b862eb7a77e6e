/*
 * Playlist holds a playlist's descriptive fields, playback state and tracks. PlaylistLoader moves
 * one playlist to and from an XML file in the app's private storage. save writes a playlist
 * element with the fields and a timestamp as attributes, plus one empty track element per track,
 * and load parses that same layout back. PlaylistExpander is itself a Playlist that gathers fields
 * and tracks, and its build copies them into a plain Playlist. Both helpers move through STARTED,
 * RUNNING, FINISHED or FAILED, and a CANCELLED set from another thread freezes that state.
 */
package com.calvidor.worshipsong;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description, its playback state and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String author;
    public String imageUrl;
    public String description;
    public String copyright;
    public String album;
    public String artist;
    public String artwork;
    /**
     * save stores currentIndex and position as decimal text and load parses them back; a missing
     * value makes load fail.
     */
    public int currentIndex;
    public boolean repeat;
    public boolean shuffle;
    public int position;
    /**
     * Final, so callers fill the list in place; copyFields leaves it alone.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Copies the fields other than id, title and tracks from another playlist.
     */
    void copyFields(Playlist from) {
        author = from.author;
        imageUrl = from.imageUrl;
        description = from.description;
        copyright = from.copyright;
        album = from.album;
        artist = from.artist;
        artwork = from.artwork;
        currentIndex = from.currentIndex;
        repeat = from.repeat;
        shuffle = from.shuffle;
        position = from.position;
    }

    /**
     * Reads and writes one playlist as an XML file in internal storage, stamped with the time it
     * was saved. Another thread may set state to CANCELLED; a running load then stops.
     */
    public static class PlaylistLoader {
        public enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop in load.
         */
        public volatile LoaderState state = LoaderState.STARTED;
        /** When the loaded or saved file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load finishes parsing.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Sets the state unless a cancel came first. */
        private synchronized void advance(LoaderState next) {
            // Once CANCELLED, later steps never change the state back, so a finishing load or save
            // cannot undo a cancel.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the file. Content that is not a playlist sets the loader failed.
         * @throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput throws before advance runs, so a missing file leaves the state
            // STARTED.
            try (InputStream in = context.openFileInput(filename)) {
                advance(LoaderState.RUNNING);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // The first tag must be playlist. Anything else throws XmlPullParserException,
                // which sets FAILED.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                Playlist read = new Playlist(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "title"));
                // A missing timestamp means Long.parseLong(null), a NumberFormatException, which
                // also sets FAILED. The same holds for currentIndex and position, while a missing
                // repeat or shuffle parses as false.
                long savedAt = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                read.author = parser.getAttributeValue(null, "author");
                read.imageUrl = parser.getAttributeValue(null, "imageUrl");
                read.description = parser.getAttributeValue(null, "description");
                read.copyright = parser.getAttributeValue(null, "copyright");
                read.album = parser.getAttributeValue(null, "album");
                read.artist = parser.getAttributeValue(null, "artist");
                read.artwork = parser.getAttributeValue(null, "artwork");
                read.currentIndex = Integer.parseInt(parser.getAttributeValue(null, "currentIndex"));
                read.repeat = Boolean.parseBoolean(parser.getAttributeValue(null, "repeat"));
                read.shuffle = Boolean.parseBoolean(parser.getAttributeValue(null, "shuffle"));
                read.position = Integer.parseInt(parser.getAttributeValue(null, "position"));
                // nextTag gives START_TAG for each track and END_TAG at the closing playlist tag,
                // which ends the loop. A cancel stops the loop between tracks.
                while ((parser.nextTag() == XmlPullParser.START_TAG) && !isCancelled()) {
                    parser.require(XmlPullParser.START_TAG, null, "track");
                    read.tracks.add(new AudioItem(parser.getAttributeValue(null, "filename"),
                            parser.getAttributeValue(null, "title"),
                            parser.getAttributeValue(null, "description"),
                            parser.getAttributeValue(null, "trackType")));
                    // Moves to the track's end tag; save writes track elements empty, so this
                    // skips nothing.
                    parser.nextTag();
                }
                // Set only after the loop, so a parse failure leaves the earlier playlist and
                // timestamp in place. After a cancel, the tracks read so far are kept, but the
                // state stays CANCELLED.
                playlist = read;
                timestamp = savedAt;
                advance(LoaderState.FINISHED);
            } catch (XmlPullParserException | NumberFormatException e) {
                advance(LoaderState.FAILED);
            }
        }

        /**
         * @return The playlist loaded, or the one given to save.
         */
        public Playlist toPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        /**
         * Writes the playlist to the file, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // The stamp is taken before writing and stored in the file, so a later load of that
            // file reports the same timestamp.
            advance(LoaderState.RUNNING);
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of this name. playlist must be set, by the
            // constructor or a load, or the first attribute call throws a NullPointerException.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer xml = Xml.newSerializer();
                xml.setOutput(out, "UTF-8");
                xml.startDocument("UTF-8", true);
                xml.startTag(null, "playlist");
                attribute(xml, "id", playlist.id);
                attribute(xml, "title", playlist.title);
                attribute(xml, "timestamp", String.valueOf(timestamp));
                attribute(xml, "author", playlist.author);
                attribute(xml, "imageUrl", playlist.imageUrl);
                attribute(xml, "description", playlist.description);
                attribute(xml, "copyright", playlist.copyright);
                attribute(xml, "album", playlist.album);
                attribute(xml, "artist", playlist.artist);
                attribute(xml, "artwork", playlist.artwork);
                attribute(xml, "currentIndex", String.valueOf(playlist.currentIndex));
                attribute(xml, "repeat", String.valueOf(playlist.repeat));
                attribute(xml, "shuffle", String.valueOf(playlist.shuffle));
                attribute(xml, "position", String.valueOf(playlist.position));
                for (AudioItem item : playlist.tracks) {
                    xml.startTag(null, "track");
                    attribute(xml, "filename", item.filename);
                    attribute(xml, "title", item.title);
                    attribute(xml, "description", item.description);
                    attribute(xml, "trackType", item.trackType);
                    xml.endTag(null, "track");
                }
                xml.endTag(null, "playlist");
                xml.endDocument();
            }
            // Reached only if writing succeeded. An IOException leaves the state RUNNING, although
            // timestamp already holds the new time.
            advance(LoaderState.FINISHED);
        }

        /** Writes the attribute unless its value is null, which reads back as null. */
        private static void attribute(XmlSerializer xml, String name, String value) throws IOException {
            if (value != null) {
                xml.attribute(null, name, value);
            }
        }
    }

    /**
     * Builds a playlist from the fields set on it and the tracks added. Another thread may
     * cancel it; build then gives null.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Uses the loader's states but keeps its own field, since the expander is not a
         * PlaylistLoader.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Unlike advance, this sets CANCELLED unconditionally. It shares advance's lock, so
         * neither can overwrite the other between check and set.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private synchronized void advance(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        /**
         * Adds one track for each file, with the title, description and type of the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(PlaylistLoader.LoaderState.RUNNING);
            // titles, descriptions and trackTypes must be at least as long as files. With two
            // files and one title, the first track is added and i = 1 throws
            // ArrayIndexOutOfBoundsException. A cancel stops adding between tracks.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this so that build can be chained.
            return this;
        }

        /**
         * @return The playlist, or null once cancelled.
         */
        public Playlist build() {
            // Checked once up front. A cancel after this point does not stop the build, and
            // FINISHED is then not set.
            if (isCancelled()) {
                return null;
            }
            // A fresh Playlist, so later addTracks calls on the expander do not change it; the
            // AudioItem objects themselves are shared.
            Playlist playlist = new Playlist(id, title);
            playlist.copyFields(this);
            playlist.tracks.addAll(tracks);
            advance(PlaylistLoader.LoaderState.FINISHED);
            return playlist;
        }
    }
}
