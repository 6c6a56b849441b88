/*
 * Keeps one shared, in-memory event log for the whole app. logEvent joins the name and its
 * parameters with single spaces, so ("scan", "qr", "ok") becomes "scan qr ok". getEvents hands
 * back a copy, so later logging never changes a list a caller already holds.
 */
package app.result;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's event log: each event is kept as its name followed by its parameters.
 */
public final class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private Context context;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void logEvent(String name, String... parameters) {
        StringBuilder line = new StringBuilder(name);
        for (String parameter : parameters) {
            line.append(' ').append(parameter);
        }
        events.add(line.toString());
    }

    public List<String> getEvents() {
        // Copying walks the list, so the copy must hold the list's own lock. Without it, a
        // logEvent on another thread could change the list mid-copy.
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
