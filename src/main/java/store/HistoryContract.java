/*
 * Holds the history content provider's authority and the content URI built from it, which queries
 * and inserts on history rows use.
 */
package store;

import android.net.Uri;

public final class HistoryContract {

    public static final String AUTHORITY = "com.prilano.historyqrs.provide";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/historyqrs");

    private HistoryContract() {
    }
}
