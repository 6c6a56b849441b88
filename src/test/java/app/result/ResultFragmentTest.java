/*
 * Robolectric tests drive the scan result screen from end to end. Each test starts the capture
 * activity and hands a barcode to the camera fragment's listener. It then idles the main looper
 * and checks the result fragment's views, clicks its action slots, and inspects started intents,
 * the clipboard, toasts and the history provider's rows. setUp turns page fetching off before the
 * activity starts, and tearDown clears remote config server values that a test may have set. The
 * helpers share the activity field, so they run only after setUp.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.TestApp;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.qrgen.ui.QrResultFragment;
import com.example.mybrowser.BrowserActivity;
import history.BulkResultStore;
import scan.ScanFormat;
import scan.ScanResult;
import store.HistoryContract;

@RunWith(RobolectricTestRunner.class)
public class ResultFragmentTest {
    /**
     * A WPA network with a password, so its result offers both Connect and Copy password; the auto
     * copy test also uses it to show that network codes stay off the clipboard.
     */
    private static final String WIFI = "WIFI:S:Home;T:WPA;P:secret123;;";
    /**
     * Robolectric's shadow of this application records started activities, granted permissions and
     * popup windows, which the helpers read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private BarcodeCaptureActivity activity;

    @Before
    public void setUp() {
        // Tests write their settings into these preferences before scanning, so the screen binds
        // with them.
        prefs = common.PreferencesProvider.getPreferences(app);
        // Links here lead nowhere; only the fetcher test turns page fetching on.
        prefs.edit().putBoolean("g_preferences_retrieve_url_data", false).commit();
        // Every helper finds fragments through this activity's support fragment manager.
        activity = TestApp.start();
    }

    @After
    public void tearDown() {
        // Clears the product flags and JSON set by the product test so they cannot change the
        // actions in later tests.
        FirebaseRemoteConfig.getInstance().setServerValues(Collections.<String, Object>emptyMap());
    }

    /** Hands a code to the camera's listener as the vision camera does (after Back from a result). */
    private ResultFragment scan(String text, int format) {
        // Back closes a result that is already showing, so a second scan in one test produces a
        // new fragment instead of finding the old one.
        if (shown() != null) {
            activity.onBackPressed();
            TestApp.idle();
        }
        // Only format and rawValue are set; the code carries no other metadata, which the product
        // test relies on when it reads the country.
        Barcode barcode = new Barcode();
        barcode.format = format;
        barcode.rawValue = text;
        ((BarcodeCameraFragment) activity.getSupportFragmentManager().findFragmentByTag(BarcodeCameraFragment.TAG))
                .barcodeListener.onBarcodeDetected(0, barcode, null);
        // Idling commits the fragment transaction; shown() then returns null if the detection
        // opened no result.
        TestApp.idle();
        return shown();
    }

    private ResultFragment shown() {
        // Null when no result fragment is attached under this tag.
        return (ResultFragment) activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment");
    }

    private static String text(ResultFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** The visible action labels, row 1 then row 2; clicks the action named click. */
    private static String labels(ResultFragment f, String click) {
        // Each visible label is followed by '|', giving strings like "Web search|Copy|"; hidden
        // slots are left out of the string but can still be clicked, because the click check
        // ignores visibility.
        StringBuilder out = new StringBuilder();
        for (int row : new int[]{R.id.row1, R.id.row2}) {
            ViewGroup group = f.getView().findViewById(row);
            for (int i = 0; i < group.getChildCount(); i++) {
                View slot = group.getChildAt(i);
                String label = ((TextView) slot.findViewById(R.id.label)).getText().toString();
                if (slot.getVisibility() == View.VISIBLE) {
                    out.append(label).append('|');
                }
                // Passing null clicks nothing, because equals(null) is false; a click happens
                // after the label is recorded, so the string shows the screen as it was before the
                // click.
                if (label.equals(click)) {
                    slot.performClick();
                    TestApp.idle();
                }
            }
        }
        return out.toString();
    }

    /** The last activity started; forgets the rest. */
    private Intent started() {
        // The first call takes the most recent intent, and the loop drains the rest so later
        // checks see only intents started afterwards; the result is null when nothing was started.
        Intent last = shadowOf(app).getNextStartedActivity();
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        return last;
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(ClipboardManager.class)).getPrimaryClip().getItemAt(0)
                .getText().toString();
    }

    private Cursor row(String text) {
        // Matches rows on the text column; after a delete the count is 0 and moveToFirst simply
        // returns false.
        Cursor c = app.getContentResolver().query(HistoryContract.CONTENT_URI, BulkResultStore.PROJECTION,
                "text = ?", new String[]{text}, null);
        c.moveToFirst();
        return c;
    }

    private void popupItem(int position) {
        // The popup is never drawn here, so the list is measured and laid out by hand; the
        // 2000-pixel height lets every item get a view holder, which
        // findViewHolderForAdapterPosition would otherwise return as null.
        RecyclerView list = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.measure(0, 0);
        list.layout(0, 0, 200, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_icon).performClick();
        TestApp.idle();
    }

    @Test
    public void freshScanShowsTheResultAndKeepsItsRow() {
        ResultFragment f = scan("Hello world", Barcode.QR_CODE);
        assertEquals("Text", text(f, R.id.history_type_text_view));
        // Format and type lines each end with a ", " separator.
        assertEquals("QR_CODE, ", text(f, R.id.format_text_view));
        assertEquals("TEXT, ", text(f, R.id.type_text_view));
        assertEquals("Hello world", text(f, R.id.contents_text_view));
        assertTrue(text(f, R.id.time_text_view).endsWith(", QR_CODE"));
        assertEquals(R.drawable.result_type_text, shadowOf(((ImageView) f.getView()
                .findViewById(R.id.history_type_icon)).getDrawable()).getCreatedFromResId());
        // Copy shows while auto copy is off.
        assertEquals("Web search|Copy|", labels(f, "Copy"));
        assertEquals("Hello world", clip());
        // Marks the scan as a favorite; the check below finds 1 in column 5.
        f.getView().findViewById(R.id.favorite_mark).performClick();
        f.getView().findViewById(R.id.rename_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(" Shelf ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(" Shelf ", text(f, R.id.history_type_text_view));
        // Renaming and marking as favorite update the scan's own row instead of adding one; column
        // 7 holds the same id the fragment keeps in historyId.
        Cursor c = row("Hello world");
        assertEquals(1, c.getCount());
        assertEquals(f.historyId, c.getInt(7));
        assertEquals(1, c.getInt(5));
        assertEquals("Shelf", c.getString(8));
    }

    @Test
    public void historyEntryIsRedrawnAndReadsItsRow() {
        ScanResult stored = new ScanResult("stored code", null, ScanFormat.QR_CODE, 1000L);
        // The record is stored with a timestamp of 1000 ms, so the time line falls in 1970.
        int id = new BulkResultStore(app, false).insertRecord(app, stored, "stored code", false);
        BulkResultStore.rename(app, id, "My code");
        BulkResultStore.setFavorite(app, id, 1);
        // Passing the row id opens the result as a history entry, which must show the stored name
        // and favorite state and draw the barcode image without adding a row.
        activity.showResult(stored, false, id);
        TestApp.idle();
        ResultFragment f = shown();
        assertEquals("My code", text(f, R.id.history_type_text_view));
        assertNotNull(((ImageView) f.getView().findViewById(R.id.barcode_image_view)).getDrawable());
        assertEquals(R.drawable.d_favorites_add, shadowOf(((ImageView) f.getView()
                .findViewById(R.id.favorite_mark)).getDrawable()).getCreatedFromResId());
        assertTrue(text(f, R.id.time_text_view).contains("1970"));
        assertEquals(1, row("stored code").getCount());
    }

    @Test
    public void searchUsesTheChosenEngineOrTheCustomString() {
        labels(scan("two words", Barcode.QR_CODE), "Web search");
        // With the default engine the search intent carries the code as a query extra instead of a
        // URL.
        assertEquals("two words", started().getStringExtra("query"));
        prefs.edit().putInt("g_preferences_search_engine_selection", 1).commit();
        labels(scan("two words", Barcode.QR_CODE), "Web search");
        // Selection 1 builds a URL in which the space becomes %20.
        assertEquals("https://www.bing.com/search?q=two%20words", started().getDataString());
        // The custom engine is the last entry of the engine URL array; its template's {code} is
        // replaced by the encoded code.
        int custom = app.getResources().getStringArray(R.array.search_engines_urls).length - 1;
        prefs.edit().putInt("g_preferences_search_engine_selection", custom)
                .putString("g_preferences_search_engine_custom_string", "https://s.test/{code}/x").commit();
        labels(scan("two words", Barcode.QR_CODE), "Web search");
        assertEquals("https://s.test/two%20words/x", started().getDataString());
    }

    @Test
    public void customActionOpensItsTemplateWithTheCode() {
        prefs.edit().putBoolean("g_preferences_show_custom_url", true)
                .putString("g_preferences_custom_url_name", "Find")
                .putString("g_preferences_custom_url_string", "https://find.test/?c={code}").commit();
        // The custom action, when shown, comes after Copy.
        assertEquals("Web search|Copy|Find|", labels(scan("a&b c", Barcode.QR_CODE), "Find"));
        // Here the code is form-encoded, so "a&b c" becomes "a%26b+c", unlike the %20 used by
        // search.
        assertEquals("https://find.test/?c=a%26b+c", started().getDataString());
    }

    @Test
    public void productActionsFollowRemoteConfigAndLocale() {
        Map<String, Object> server = new HashMap<>();
        // "first":true moves Amazon to the front of the actions; the tag values reach the URLs as
        // tag and campid.
        server.put("product_amazon_json", "{\"domain\":\"www.amazon\",\"tag\":\"az-21\",\"first\":true}");
        server.put("product_ebay_json", "{\"domain\":\"www.ebay\",\"tag\":\"55\"}");
        FirebaseRemoteConfig.getInstance().setServerValues(server);
        prefs.edit().putString("g_search_locale_amazon", "de").putString("g_search_locale_ebay", "co.uk").commit();
        ResultFragment f = scan("4006381333931", Barcode.EAN_13);
        // The country comes from the collector, as the code came without metadata.
        assertTrue(text(f, R.id.time_text_view).endsWith(", DE, EAN_13"));
        // Amazon moves first; product search stays off with its remote flag.
        assertEquals("Amazon|Web search|Share|Copy|eBay|", labels(f, "Amazon"));
        assertEquals("https://www.amazon.de/s?k=4006381333931&tag=az-21", started().getDataString());
        labels(f, "eBay");
        assertEquals("https://www.ebay.co.uk/sch/i.html?_nkw=4006381333931&campid=55", started().getDataString());
    }

    @Test
    public void autoCopyCopiesButNotWifi() {
        prefs.edit().putBoolean("g_preferences_copy_to_clipboard", true).commit();
        // With auto copy on, Copy is hidden and the code is copied as soon as it is shown.
        assertEquals("Web search|", labels(scan("copied text", Barcode.QR_CODE), null));
        assertEquals("copied text", clip());
        assertEquals(app.getString(R.string.result_toast_clipboard_worning), ShadowToast.getTextOfLatestToast());
        // The Wi-Fi code is not copied, so the clipboard still holds the earlier text.
        scan(WIFI, Barcode.QR_CODE);
        assertEquals("copied text", clip());
    }

    @Test
    public void wifiConnectAsksLocationThenConnects() {
        ResultFragment f = scan(WIFI, Barcode.QR_CODE);
        // Clicking Connect first asks for fine location instead of opening settings.
        assertEquals("Connect|Copy password|", labels(f, "Connect"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A result of 0 marks the permission as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        TestApp.idle();
        // The grant binds the screen again; the scan keeps its one row.
        assertEquals(1, row(WIFI).getCount());
        // Drains any intents started during the grant, so the next check sees only what the second
        // Connect click starts.
        started();
        labels(f, "Connect");
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, started().getAction());
    }

    @Test
    public void anOpenNetworkOffersNoPasswordToCopy() {
        // A nopass network has no password, so only Connect is offered.
        assertEquals("Connect|", labels(scan("WIFI:T:nopass;S:Cafe;;", Barcode.QR_CODE), null));
    }

    @Test
    public void deniedWifiPermissionExplainsAndCloses() {
        labels(scan(WIFI, Barcode.QR_CODE), "Connect");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A result of -1 marks the permission as denied, which brings up the explanation dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        TestApp.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wifi_permission_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLaunchFallsBackToAToast() {
        // With activity checking on, an intent that no activity resolves makes the launch fail,
        // and the Call action falls back to a toast.
        shadowOf(app).checkActivities(true);
        labels(scan("tel:+15551234", Barcode.QR_CODE), "Call");
        assertNull(started());
        assertEquals(app.getString(R.string.intent_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenInTheInAppBrowserWhenSet() {
        prefs.edit().putBoolean("g_preferences_open_internal_browser", true).commit();
        // With the in-app browser set, Open targets BrowserActivity and passes the link as the url
        // extra.
        labels(scan("https://example.test/page", Barcode.QR_CODE), "Open");
        Intent intent = started();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://example.test/page", intent.getStringExtra("url"));
    }

    @Test
    public void pageTitleFillsTheSupplementLine() throws Exception {
        // Port 0 lets the system pick a free port, which the scanned URL then reads back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The title holds an &amp; entity, and the line must show it decoded as "Local &
            // Page".
            byte[] page = "<html><title>Local &amp; Page</title></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            prefs.edit().putBoolean("g_preferences_retrieve_url_data", true).commit();
            ResultFragment f = scan("http://127.0.0.1:" + server.getAddress().getPort() + "/p", Barcode.QR_CODE);
            // The page is fetched off the main thread, so the test polls up to 100 times at 50 ms
            // (about 5 seconds), idling each time so the posted title reaches the view.
            for (int i = 0; i < 100 && text(f, R.id.contents_supplement_text_view).isEmpty(); i++) {
                Thread.sleep(50);
                TestApp.idle();
            }
            assertEquals("Local & Page", text(f, R.id.contents_supplement_text_view));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void optionsMenuExportsCreatesAndDeletes() {
        View anchor = scan("menu code", Barcode.QR_CODE).getView();
        activity.showContextMenu(anchor);
        // Positions 1 and 2 of the top menu are each followed by a second pick in the popup that
        // appears next; position 0 acts directly.
        popupItem(1);
        popupItem(0);
        // The share intent arrives wrapped in EXTRA_INTENT of the started intent, as with a
        // chooser.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("menu code"));
        activity.showContextMenu(anchor);
        popupItem(2);
        popupItem(1);
        // The export toast names a file ending in Text.csv, after the result's type.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved to .*/Text\\.csv"));

        activity.showContextMenu(anchor);
        popupItem(3);
        // Position 3 opens the QR result fragment on top of the result.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(QrResultFragment.FRAGMENT_TAG));
        activity.onBackPressed();
        TestApp.idle();
        // Back on the result, which keeps its one row until Delete.
        assertEquals(1, row("menu code").getCount());
        activity.showContextMenu(shown().getView());
        popupItem(0);
        // Position 0 deletes the scan's history row.
        assertEquals(0, row("menu code").getCount());
        // After the delete, the result fragment is either gone or no longer added.
        assertTrue(shown() == null || !shown().isAdded());
    }
}
