/*
 * Shows the title of a web page in a text view. fetch starts a named background thread that reads
 * at most about 64 KiB of the response, decodes it with the charset from the Content-Type header,
 * and pulls out the first title element. The cleaned title is then posted to the main thread,
 * where it is shown and passed to the callback. Any failure, non-200 status or missing title ends
 * quietly without touching the view.
 */
package fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import history.BulkResultStore;

/**
 * Fetches the page behind a link on a background thread and shows its title in a text view.
 */
public final class UrlDataFetcher {

    /** Gets the lines the view shows once the title is in, and the index of the title's line. */
    public interface Callback {
        void onFetched(String[] displayVals, int index);
    }

    private static final String TAG = "UrlDataFetcher";
    /**
     * The reading cap: a title beyond roughly the first 64 KiB of the page is not found.
     */
    private static final int MAX_BYTES = 64 * 1024;
    private static final int TIMEOUT_MS = 10000;
    /**
     * Lazy and DOTALL, so the shortest match is taken and a title split over several lines still
     * matches; attributes on the opening tag are allowed.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * From "text/html; charset=ISO-8859-1" this captures ISO-8859-1, stopping before any closing
     * quote or semicolon.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

    private UrlDataFetcher() {
    }

    /**
     * Does nothing for a link that is not http or https. The title replaces the view's text when
     * replace is set, else it is added as a line of its own; a page without a title changes
     * nothing. The title is shown only: store and context, the caller's, are not written to.
     */
    public static void fetch(final TextView textView, final String url, BulkResultStore store, Context context,
                             final boolean replace, final Callback callback) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        // The view may only be changed on the main thread, so the result is posted through a
        // handler bound to the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String title = readTitle(url);
                // No title means no post, so the view and callback are left untouched.
                if (title == null || title.isEmpty()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CharSequence shown = textView.getText();
                        // An empty view gets the title alone; otherwise, unless replace is set,
                        // the title becomes a new last line.
                        String text = replace || shown.length() == 0 ? title : shown + "\n" + title;
                        textView.setText(text);
                        if (callback != null) {
                            String[] lines = text.split("\n");
                            // The index points at the last line, where the title always ends up,
                            // since readTitle collapses any newlines inside it.
                            callback.onFetched(lines, lines.length - 1);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    @SuppressWarnings("deprecation")
    static String readTitle(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects and error statuses are not followed; anything but 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String page = new String(readHead(connection.getInputStream()), charsetOf(connection.getContentType()));
            Matcher matcher = TITLE.matcher(page);
            if (!matcher.find()) {
                return null;
            }
            // Html.fromHtml decodes entities and drops tags, and then runs of whitespace collapse
            // to single spaces; "  A &amp;\n B " becomes "A & B".
            return Html.fromHtml(matcher.group(1)).toString().replaceAll("\\s+", " ").trim();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "No title for " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so up to one extra buffer can be added, at
            // most 65536 + 4095 bytes in all.
            while (out.size() < MAX_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed on every path, including a failed read.
            in.close();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher matcher = CHARSET.matcher(contentType);
            // A named charset the platform does not support falls back to UTF-8 instead of
            // throwing.
            if (matcher.find() && Charset.isSupported(matcher.group(1))) {
                return Charset.forName(matcher.group(1));
            }
        }
        return StandardCharsets.UTF_8;
    }
}
