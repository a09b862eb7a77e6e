/*
 * Holder of the File that TrackPayloadLoader found readable.
 */
package com.calvidor.worshipsong;

import java.io.File;

/**
 * A track file found and readable, ready to be played.
 */
public class TrackPayload {
    public final File file;

    public TrackPayload(File file) {
        this.file = file;
    }
}
