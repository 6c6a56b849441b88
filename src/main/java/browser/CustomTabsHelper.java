/*
 * Routes links to BrowserActivity instead of an external browser. launchUrl starts that activity
 * with the link's text in the "url" extra. It starts from the context passed in, not from the
 * activity given to build.
 */
package browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.example.mybrowser.BrowserActivity;

/**
 * Opens links in the app's own browser screen, {@link BrowserActivity}, which reads the link
 * from the "url" extra.
 */
public final class CustomTabsHelper {
    private final Activity activity;

    private CustomTabsHelper(Activity activity) {
        this.activity = activity;
    }

    public static CustomTabsHelper build(Activity activity) {
        return new CustomTabsHelper(activity);
    }

    public void launchUrl(Context context, Uri uri) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // The receiving screen reads the link back from the "url" extra, so the key must match on
        // both sides.
        intent.putExtra("url", uri.toString());
        context.startActivity(intent);
    }
}
