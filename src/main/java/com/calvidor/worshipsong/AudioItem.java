/*
 * Holds a track's file name, title, description and type in final fields; it keeps Object's
 * identity equality, so lookups such as indexOf match only the same instance.
 */
package com.calvidor.worshipsong;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String filename;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String filename, String title, String description, String trackType) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
