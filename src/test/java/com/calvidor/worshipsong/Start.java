/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, waits for its
 * track list to fill, then reports the titles and renders the whole window.
 */
package com.calvidor.worshipsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app from its launcher intent, lets its playlist manager finish, prints the track
 * titles shown and writes a screenshot to target/start.png. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Harness android = new Harness();
        Intent launch = android.app.getPackageManager().getLaunchIntentForPackage(android.app.getPackageName());
        // The class is resolved from the launch intent, so the test follows whichever activity the
        // manifest marks as launcher; asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Audioplayer_1615858772_36282fb266 player =
                (Audioplayer_1615858772_36282fb266) Robolectric.buildActivity(type, launch).setup().get();
        android.await(() -> !player.tracks.isEmpty());
        // Runs UI work queued after the tracks arrived, so the views show them before titles are
        // read and the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tracks shown: " + PlayerTest.titles(player));
        View screen = player.getWindow().getDecorView();
        // setup() must have laid out the decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and a missing target directory makes this
        // throw.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
