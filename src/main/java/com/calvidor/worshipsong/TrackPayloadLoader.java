/*
 * Each load call starts a new thread that checks for the file and opens it. It then posts either a
 * TrackPayload or an error message with its type to the listener, through a Handler on the main
 * looper.
 */
package com.calvidor.worshipsong;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a track file off the main thread and tells its listener on the main thread.
 */
public class TrackPayloadLoader {
    /** The message type of a track file that is not there. */
    public static final int MESSAGE_FILE_MISSING = -1;
    /** The message type of a track file that cannot be read. */
    public static final int MESSAGE_UNREADABLE = -3;

    public interface ResultListener {
        void showResultOnUiThread(TrackPayload payload);

        void showMessageOnUiThread(String message, int messageType);
    }

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread no matter which thread
     * created the loader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void load(final File file, final ResultListener listener) {
        new Thread(() -> {
            // A missing file gives MESSAGE_FILE_MISSING. A file deleted between this check and the
            // open fails in the open and gives MESSAGE_UNREADABLE instead.
            if (!file.exists()) {
                handler.post(() -> listener.showMessageOnUiThread("Track file missing: " + file, MESSAGE_FILE_MISSING));
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                // Reading one byte shows the file can be read. An empty file returns -1 and still
                // passes.
                in.read();
                TrackPayload payload = new TrackPayload(file);
                handler.post(() -> listener.showResultOnUiThread(payload));
            } catch (IOException e) {
                handler.post(() -> listener.showMessageOnUiThread("Track file unreadable: " + e.getMessage(), MESSAGE_UNREADABLE));
            }
        }).start();
    }
}
