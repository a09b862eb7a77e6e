/*
 * Drives the app's Service classes under Robolectric and records the local broadcasts they send.
 * start() creates one ServiceController per class and delivers an onStartCommand. runStarted()
 * forwards whatever the code under test passed to startService. await() repeats that, together
 * with main-looper idling, until a condition holds. The receiver registered in the constructor
 * feeds the broadcasts list, which last, awaitBroadcast and actions read by the action's final
 * segment. A test builds its Harness before starting anything, because the constructor resets the
 * shared LocalBroadcastManager.
 */
package com.calvidor.worshipsong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android would: one instance a class, each started intent handed to
 * it, the main looper turned while the services' own threads work. Records local broadcasts.
 */
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lets last() and actions() walk a snapshot while the receiver appends. Tests
     * also clear the list between steps, so that a later wait only sees new outcomes.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * The map is keyed by class name, so every intent for a class reaches the same created
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start command, so the ids start at 1 and rise by one per start.
     */
    private int startId;

    /** Records the local broadcasts whose actions start with one of the prefixes. */
    Harness(String... prefixes) {
        try {
            // A new app each test: the old one's receivers go with its LocalBroadcastManager.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        // A filter category only rejects intents that carry a category the filter lacks. Intents
        // with no category, or with the default one, both match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : prefixes) {
            // Each prefix is crossed with every outcome name, e.g. prefix "X.broadcast." yields
            // "X.broadcast.SAVED". Actions outside this list are never recorded.
            for (String name : new String[] {"LOADED", "NOT_LOADED", "FILE_NOT_FOUND", "EXPANDED", "SAVED", "ERROR",
                    "CANCELLED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The service is built and its onCreate run only on the first request for a class. Later
        // calls return that same instance.
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the intent's service, as startService does. */
    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            // The intent must name its component explicitly, because the service class is loaded
            // from that class name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Makes sure the controller exists, and onCreate has run, before the start command is
            // delivered.
            service(type);
            services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts what the code under test asked to start. */
    void runStarted() {
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so every request is started
        // once. Intents queued by those services during the loop are picked up in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /** Lets services and the main looper work until done holds (ten seconds at most). */
    void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Fails the test instead of hanging when the condition never becomes true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The order matters. Queued services start first, then idling the main looper delivers
            // broadcasts and posted work, then the short sleep gives the services' worker threads
            // time to run.
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets services and the main looper work for a moment. */
    void settle() {
        long end = System.currentTimeMillis() + 200;
        // The condition looks only at the clock, so settle always waits about 200 ms, even when
        // nothing is pending.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Waits for a broadcast whose action ends with the name, and returns it. */
    Intent awaitBroadcast(String name) {
        await(() -> last(name) != null);
        // Looks the broadcast up again, because await's condition result isn't kept.
        return last(name);
    }

    Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matching on "." plus the name keeps "LOADED" from matching
            // "broadcast.PLAYLIST_LOADED" or "broadcast.NOT_LOADED".
            if (intent.getAction().endsWith("." + name)) {
                // No break: later matches overwrite earlier ones, so the most recent broadcast
                // wins.
                found = intent;
            }
        }
        return found;
    }

    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, e.g. "p.broadcast.SAVED" gives "SAVED". An action
            // with no dot is kept whole, since lastIndexOf gives -1 and -1 + 1 is 0.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
