package com.obleno.sdk.podcast;

import android.content.Context;

import com.obleno.sdk.debug.Logger;
import com.obleno.sdk.debug.LoggingBehavior;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The queue of tracking requests that TrackingQueue works through, kept in a file of the app's
 * files folder so that unsent requests survive a restart. One line per request: first-seen time in
 * ms (0 when not yet seen), a tab, the URL.
 */
public final class TrackingQueueStore {

    /**
     * Guarded by the class lock: every access is in a static synchronized method or in a block on
     * TrackingQueueStore.class.
     */
    private static final List<TrackingRequest> queue = new ArrayList<TrackingRequest>();

    private static File file;

    private TrackingQueueStore() {
    }

    public static synchronized void load(Context context) {
        // Set before reading, so later saves go to this file even if reading fails.
        file = new File(context.getFilesDir(), "obleno_tracking_queue");
        // Loading again drops what is in memory and reloads from the file.
        queue.clear();
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // A line with no tab, or one that starts with a tab, is skipped.
                if (tab > 0) {
                    TrackingRequest request = new TrackingRequest(new URL(line.substring(tab + 1)));
                    // A bad time or URL throws and ends the read; lines before it stay loaded.
                    long seen = Long.parseLong(line.substring(0, tab));
                    request.firstSeen = seen > 0 ? new Date(seen) : null;
                    queue.add(request);
                }
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", "Could not read the tracking queue: " + e.getMessage());
        }
    }

    public static synchronized int size() {
        return queue.size();
    }

    public static synchronized void addAll(List<TrackingRequest> requests) {
        queue.addAll(requests);
        save();
    }

    /**
     * Iterates over a copy, so the worker may hold it while new requests are added; remove() takes
     * the current request out of the queue itself.
     */
    public static synchronized Iterator<TrackingRequest> iterator() {
        final Iterator<TrackingRequest> copy = new ArrayList<TrackingRequest>(queue).iterator();
        return new Iterator<TrackingRequest>() {
            TrackingRequest current;

            @Override
            public boolean hasNext() {
                return copy.hasNext();
            }

            @Override
            public TrackingRequest next() {
                current = copy.next();
                return current;
            }

            @Override
            public void remove() {
                synchronized (TrackingQueueStore.class) {
                    // TrackingRequest doesn't override equals, so this removes that very object.
                    queue.remove(current);
                    save();
                }
            }
        };
    }

    private static void save() {
        if (file == null) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (TrackingRequest request : queue) {
            // URL.toString gives the full URL, which load parses back.
            lines.append(request.firstSeen != null ? request.firstSeen.getTime() : 0).append('\t').append(request.url).append('\n');
        }
        try {
            // The whole file is rewritten on every change.
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", "Could not save the tracking queue: " + e.getMessage());
        }
    }
}
