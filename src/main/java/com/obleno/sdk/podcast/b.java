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
 * The queue of tracking requests that e works through, kept in a file of the app's files folder so
 * that unsent requests survive a restart. One line per request: first-seen time in ms (0 when not
 * yet seen), a tab, the URL.
 */
public final class b {

    private static final List<c> queue = new ArrayList<c>();

    private static File file;

    private b() {
    }

    public static synchronized void a(Context context) {
        file = new File(context.getFilesDir(), "obleno_tracking_queue");
        queue.clear();
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    c request = new c(new URL(line.substring(tab + 1)));
                    long seen = Long.parseLong(line.substring(0, tab));
                    request.b = seen > 0 ? new Date(seen) : null;
                    queue.add(request);
                }
            }
        } catch (Exception e) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", "Could not read the tracking queue: " + e.getMessage());
        }
    }

    public static synchronized int a() {
        return queue.size();
    }

    public static synchronized void a(List<c> requests) {
        queue.addAll(requests);
        save();
    }

    /**
     * Iterates over a copy, so the worker may hold it while new requests are added; remove() takes
     * the current request out of the queue itself.
     */
    public static synchronized Iterator<c> b() {
        final Iterator<c> copy = new ArrayList<c>(queue).iterator();
        return new Iterator<c>() {
            c current;

            @Override
            public boolean hasNext() {
                return copy.hasNext();
            }

            @Override
            public c next() {
                current = copy.next();
                return current;
            }

            @Override
            public void remove() {
                synchronized (b.class) {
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
        for (c request : queue) {
            lines.append(request.b != null ? request.b.getTime() : 0).append('\t').append(request.a).append('\n');
        }
        try {
            Files.write(file.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.log(LoggingBehavior.ERRORS, "SafeReporting", "Could not save the tracking queue: " + e.getMessage());
        }
    }
}
