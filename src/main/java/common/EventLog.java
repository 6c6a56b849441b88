/*
 * Forwards named events with string parameters to a static listener when one is set; without one
 * they are dropped.
 */
package common;

/**
 * Hands events from code that does not know the analytics to the listener the activity sets.
 */
public final class EventLog {

    public interface Listener {
        void onEvent(String name, String... parameter);
    }

    public static Listener listener;

    private EventLog() {
    }

    public static void log(String name, String... parameter) {
        // Read once, so a listener cleared between the check and the call is never called as null.
        Listener current = listener;
        if (current != null) {
            current.onEvent(name, parameter);
        }
    }
}
