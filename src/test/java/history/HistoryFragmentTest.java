/*
 * Drives the history and favourites lists end to end. Tests seed rows straight into the history
 * content provider, start the activity through TestApp, and open a list with showHistoryFragment.
 * They then click, swipe and drag its views as a user would. The view helpers lay out a
 * RecyclerView at a fixed size before looking up holders, and reach popups through the last shown
 * popup window. Dialogs and chooser intents are read from Robolectric's latest-dialog and
 * started-activity records. await keeps the assertions in step with list reloads, which show up as
 * a new adapter cursor.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.TestApp;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.qrgen.ui.QrResultFragment;
import app.result.ResultFragment;
import common.PreferencesProvider;
import store.HistoryContract;
import store.HistoryItem;

/** Each job of the history screens, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Display repeats the text, format is always QR_CODE, and the returned id is parsed from the
     * new row's URI; BulkResultStoreTest seeds its rows with this too.
     */
    static int row(String text, long timestamp, int favorite, int order) {
        ContentValues v = new ContentValues();
        v.put("text", text);
        v.put("display", text);
        v.put("format", "QR_CODE");
        v.put("timestamp", timestamp);
        v.put("favorite", favorite);
        v.put("sorting_order", order);
        return (int) ContentUris.parseId(app().getContentResolver().insert(HistoryContract.CONTENT_URI, v));
    }

    /** "text/favorite[/name]" of every row, newest first. */
    static List<String> rows() {
        return rows("text", "favorite", "name");
    }

    static List<String> rows(String... columns) {
        List<String> out = new ArrayList<>();
        // Sorting by timestamp descending gives the newest-first order the expected lists are
        // written in; the try closes the cursor.
        try (Cursor c = app().getContentResolver().query(HistoryContract.CONTENT_URI, columns, null, null, "timestamp DESC")) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++) {
                    // A null column adds nothing, not even the slash, so rows without a name read
                    // as text/favorite.
                    b.append(c.isNull(i) ? "" : "/" + c.getString(i));
                }
                out.add(b.toString());
            }
        }
        return out;
    }

    static HistoryAdapter adapter(HistoryFragment f) {
        return (HistoryAdapter) f.recyclerView.getAdapter();
    }

    /** Waits until the list holds a cursor other than old. */
    static HistoryFragment await(HistoryFragment f, Cursor old) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds. Each round idles first, so a reload posted
        // to the main thread can swap the cursor. Passing null for old waits for any first cursor.
        for (int i = 0; i < 1000; i++) {
            TestApp.idle();
            if (adapter(f).getCursor() != null && adapter(f).getCursor() != old) {
                return f;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("list not loaded");
    }

    /** Lets animations run; v's scroller moves as a drawn frame would move it. */
    static void frames(View v) {
        // 40 steps of 20 ms advance the main looper by 800 ms in total; computeScroll is called by
        // hand because nothing draws in the test.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            v.computeScroll();
        }
    }

    /** The texts of the entries shown (day headings left out). */
    static List<String> texts(HistoryFragment f) {
        List<String> out = new ArrayList<>();
        for (HistoryItem item : adapter(f).items) {
            // Skipped items are day headings; every other item points at a cursor row, whose first
            // column is read.
            if (!item.skipped) {
                adapter(f).getCursor().moveToPosition(item.cursorPosition);
                out.add(adapter(f).getCursor().getString(0));
            }
        }
        return out;
    }

    /**
     * findViewHolderForAdapterPosition only finds laid-out children, so the view is measured and
     * laid out at an exact size first; 2000 px tall leaves room for every row these tests add.
     */
    static void layout(View v, int width) {
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, width, 2000);
    }

    static View line(HistoryFragment f, int position) {
        layout(f.recyclerView, 480);
        return f.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the icon at index of the popup shown last. */
    static void pick(int index) {
        // The popup's content view is itself a RecyclerView of icons, laid out 200 px wide so the
        // chosen index has a holder.
        RecyclerView icons = (RecyclerView) shadowOf(app()).getLatestPopupWindow().getContentView();
        layout(icons, 200);
        icons.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.item_icon).performClick();
        TestApp.idle();
    }

    static void menu(HistoryFragment f, int position, int action) {
        // Opens the row's own menu button, then picks the action by its index in that popup.
        line(f, position).findViewById(R.id.history_menu_button).performClick();
        pick(action);
    }

    /** Clicks the option at slot of the list's options popup, opened by the toolbar's options button. */
    static void options(BarcodeCaptureActivity activity, int slot) {
        View button = activity.findViewById(R.id.toolbar_options);
        // The button must be shown and enabled, so the click stands for something a user could do.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        pick(slot);
    }

    static void ok() {
        // Dialogs come from both the androidx and the framework AlertDialog classes, so the
        // positive button is looked up on whichever this one is.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        TestApp.idle();
    }

    /** The intent inside the chooser started last. */
    static Intent sent(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call reads the next one started.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void drag(RecyclerView list, View v, float dx, float dy) {
        // All events share one down time and step 10 ms apart, ending at 120 ms.
        long t = SystemClock.uptimeMillis();
        float x = v.getLeft() + v.getWidth() / 2f;
        float y = v.getTop() + v.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps reach the full offset; laying out after each lets the list move its
            // children as it would between frames.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            layout(list, 480);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Lets the swipe or drop animation settle before the caller awaits the reload.
        frames(list);
    }

    @Test
    public void listsShowTheirRowsNewestFirstAndOpenAnEntry() throws Exception {
        BarcodeCaptureActivity activity = TestApp.start();
        // Arguments -1, -1, -1 open the whole list, and the last flag picks the favourites list.
        // It is still empty here, so the favourites empty text is shown.
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, true), null);
        assertEquals(View.VISIBLE, f.noItemsView.getVisibility());
        assertEquals(activity.getString(R.string.history_empty_detail_fav), f.emptyDetailView.getText().toString());
        int h0 = row("h0", 1000, 0, 0);
        row("b1", 2000, 1, 5);
        row("f2", 3000, 2, 1);
        row("late", 9000, 0, 2);
        // The history list shows rows at 0 and 1, newest first; f2, at 2, lives only in the
        // favourites.
        f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        assertEquals(Arrays.asList("late", "b1", "h0"), texts(f));
        // The first line is a day heading, not an entry.
        assertTrue(adapter(f).items.get(0).skipped);
        assertEquals(View.GONE, f.noItemsView.getVisibility());
        f = await(activity.showHistoryFragment(-1, -1, -1, true), null);
        // Favourites are ordered by sorting_order, highest first, so b1 at 5 comes before the
        // newer f2 at 1.
        assertEquals(Arrays.asList("b1", "f2"), texts(f));
        // A range from 1500 to 3000 with count 2 shows both b1 and f2, favourites-only rows
        // included, newest first, and the count goes into the title.
        f = await(activity.showHistoryFragment(1500, 3000, 2, false), null);
        assertEquals(Arrays.asList("f2", "b1"), texts(f));
        assertEquals(activity.getString(R.string.batch_scan_his_title, 2), activity.getToolbar().getTitle().toString());
        f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        // Position 3 is h0, after the heading, late and b1.
        line(f, 3).performClick();
        TestApp.idle();
        ResultFragment result = (ResultFragment) activity.getSupportFragmentManager().findFragmentByTag("MainResultFragment");
        assertEquals("h0", result.getArguments().getString("resultText"));
        // The result screen gets the row id along with the text.
        assertEquals(h0, result.getArguments().getInt("history_id"));
    }

    @Test
    public void itemMenuSharesRenamesDeletesADayAndCreates() throws Exception {
        row("alpha", 1000, 0, 0);
        row("beta, \"b\"", 2000, 0, 1);
        // gamma is three days after the other two, so it gets a day heading of its own.
        row("gamma", 3 * 86400000L, 0, 2);
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        // lines: gamma's day, gamma, the first day, beta, alpha
        menu(f, 1, 3);
        // Menu action 3 shares the entry's text, followed by CRLF.
        assertEquals("gamma\r\n", sent(activity).getStringExtra(Intent.EXTRA_TEXT));
        // Action 2 opens a second popup whose first icon sends the entry as a CSV file.
        menu(f, 3, 2);
        pick(0);
        Intent csv = sent(activity);
        assertEquals("text/csv", csv.getType());
        // The CSV starts with a header of the export columns, and a field holding a comma or quote
        // is quoted with its quotes doubled.
        assertTrue(csv.getStringExtra(Intent.EXTRA_TEXT).startsWith("text,display,format,timestamp,details,favorite,created,name\r\n\"beta, \"\"b\"\"\""));
        // Action 4 renames, and the name is trimmed before it is stored.
        menu(f, 3, 4);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("  Mine ");
        ok();
        assertEquals(Arrays.asList("gamma/0", "beta, \"b\"/0/Mine", "alpha/0"), rows());
        Cursor old = adapter(f).getCursor();
        // Position 2 is the first day's heading, and action 0 there deletes every entry of that
        // day once confirmed.
        menu(f, 2, 0);
        ok();
        // The delete is awaited through the list's new cursor before rows are read.
        await(f, old);
        assertEquals(Arrays.asList("gamma/0"), rows());
        // Action 5 replaces the camera content with a QrResultFragment for the entry.
        menu(f, 1, 5);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.camera_content) instanceof QrResultFragment);
    }

    @Test
    public void starSwipeAndUndoFollowTheFavoriteRule() throws Exception {
        row("both", 2000, 1, 1);
        row("plain", 1000, 0, 0);
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        Cursor old = adapter(f).getCursor();
        // Position 2 is plain; tapping its star adds it to the favourites, 0 to 1, and the list
        // reloads.
        line(f, 2).findViewById(R.id.favorite_mark).performClick();
        await(f, old);
        assertEquals(Arrays.asList("both/1", "plain/1"), rows());
        f = await(activity.showHistoryFragment(-1, -1, -1, true), null);
        old = adapter(f).getCursor();
        // A 400 px swipe to the right on the first favourites line takes both out of the
        // favourites only: 1 becomes 0, and it stays in the history.
        drag(f.recyclerView, line(f, 0), 400, 0);
        await(f, old);
        assertEquals(Arrays.asList("both/0", "plain/1"), rows());
        assertEquals(Arrays.asList("plain"), texts(f));
        // The snackbar offers undo, and its action sets the value back to 1.
        assertEquals(View.VISIBLE, f.snackBar.getVisibility());
        old = adapter(f).getCursor();
        f.snackBar.findViewById(R.id.action_button).performClick();
        await(f, old);
        assertEquals(Arrays.asList("both/1", "plain/1"), rows());
    }

    @Test
    public void longPressDragsAFavouriteToANewPlace() throws Exception {
        // In the favourites list higher sorting_order comes first, so the lines read first,
        // second, third.
        row("first", 1000, 1, 3);
        row("second", 2000, 2, 2);
        row("third", 3000, 1, 1);
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, true), null);
        View top = line(f, 0);
        // The long press starts the drag; moving down 2.2 line heights drops the top line below
        // the other two.
        top.performLongClick();
        Cursor old = adapter(f).getCursor();
        drag(f.recyclerView, top, 0, top.getHeight() * 2.2f);
        await(f, old);
        assertEquals(Arrays.asList("second", "third", "first"), texts(f));
        // After the drop the list is not in selection mode.
        assertFalse(adapter(f).batchMode);
    }

    @Test
    public void typeDrawerFiltersTheList() throws Exception {
        row("some text", 1000, 0, 0);
        row("http://example.com", 2000, 0, 1);
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        // onExtraAction opens the type drawer on the right, and frames lets it slide out.
        activity.onExtraAction(null);
        frames(f.drawerLayout);
        ListView drawer = f.getView().findViewById(R.id.right_drawer);
        // The drawer has one row per ResultTypeTable entry.
        assertEquals(ResultTypeTable.entries.length, drawer.getCount());
        drawer.performItemClick(null, ResultTypeTable.indexOf(parsed.ParsedResultType.TEXT, false), 0);
        // old is taken after the click, and the filtered reload is awaited once the drawer is
        // closed again; the URL row is then left out.
        Cursor old = adapter(f).getCursor();
        activity.onExtraAction(null);
        frames(f.drawerLayout);
        await(f, old);
        assertEquals(Arrays.asList("some text"), texts(f));
    }

    @Test
    public void selectionModeCountsSendsAndDeletesTheSelection() throws Exception {
        row("a", 1000, 0, 0);
        row("b", 2000, 1, 1);
        row("c", 3000, 0, 2);
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        // Long-pressing b at position 2 enters selection mode, and tapping a at position 3 adds
        // it.
        line(f, 2).performLongClick();
        line(f, 3).performClick();
        TestApp.idle();
        // The title shows how many entries are selected.
        assertEquals(activity.getString(R.string.selected_codes, 2), activity.getToolbar().getTitle().toString());
        // Options slot 2 shares the selection newest first, each entry ending in CRLF.
        options(activity, 2);
        assertTrue(sent(activity).getStringExtra(Intent.EXTRA_TEXT).matches("(?s)b\r\n.*a\r\n.*"));
        Cursor old = adapter(f).getCursor();
        // In selection mode the extra action deletes the selection after confirmation: a, at 0, is
        // removed, and b, at 1, stays as favourites only, 2.
        activity.onExtraAction(null);
        ok();
        await(f, old);
        assertEquals(Arrays.asList("c/0", "b/2"), rows());
        // Deleting ends selection mode.
        assertFalse(adapter(f).batchMode);
    }

    @Test
    public void clearEmptiesTheListOrOnlyTheBatchRange() throws Exception {
        row("before", 500, 0, 0);
        row("batch", 1500, 1, 1);
        row("after", 9000, 0, 2);
        BarcodeCaptureActivity activity = TestApp.start();
        // A list limited to timestamps 1000 to 2000 with count 1 holds only batch.
        HistoryFragment f = await(activity.showHistoryFragment(1000, 2000, 1, false), null);
        // Options slot 1 opens a share popup whose first icon sends the text of the range only.
        options(activity, 1);
        pick(0);
        String shared = sent(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("batch\r\n") && !shared.contains("after"));
        // Clearing inside the range affects only its rows: batch loses its history mark, 1 to 2,
        // while before and after are untouched.
        options(activity, 0);
        ok();
        assertEquals(Arrays.asList("after/0", "batch/2", "before/0"), rows());
        f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        Cursor old = adapter(f).getCursor();
        // Clearing the whole history list deletes the rows at 0 and leaves the favourites-only
        // batch, so the list shows its empty view.
        options(activity, 0);
        ok();
        await(f, old);
        assertEquals(Arrays.asList("batch/2"), rows());
        assertEquals(View.VISIBLE, f.noItemsView.getVisibility());
    }

    @Test
    public void freshScanIsStoredWithoutDuplicatesAndGoesWithItsScreenWhenSavingIsOff() throws Exception {
        // Two copies of dup: one in both lists and one in the history only.
        row("dup", 1000, 1, 0);
        row("dup", 1100, 0, 1);
        BarcodeCaptureActivity activity = TestApp.start();
        // With duplicates not remembered, a new scan removes the older history copies.
        PreferencesProvider.getPreferences(app()).edit().putBoolean("g_preferences_remember_duplicates", false).commit();
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = "dup";
        BarcodeCameraFragment camera = (BarcodeCameraFragment) activity.getSupportFragmentManager().findFragmentByTag(BarcodeCameraFragment.TAG);
        for (boolean save : new boolean[]{true, false}) {
            PreferencesProvider.getPreferences(app()).edit().putBoolean("g_preferences_save_to_history", save).commit();
            // Each scan stores a fresh dup row at 0 and leaves the older copy in the favourites
            // only, at 2, so the rows read the same in both rounds.
            camera.barcodeListener.onBarcodeDetected(0, barcode, null);
            TestApp.idle();
            assertEquals(Arrays.asList("dup/0", "dup/2"), rows());
            // Leaving the result screen keeps the fresh row when saving is on and deletes it when
            // saving is off.
            activity.onBackPressed();
            TestApp.idle();
            assertEquals(save ? Arrays.asList("dup/0", "dup/2") : Arrays.asList("dup/2"), rows());
        }
    }

    @Test
    public void exportSavesAfterTheStorageRequestAndImportReadsItBack() throws Exception {
        // Holds a comma, quotes and a newline, so the CSV quoting must survive the round trip.
        String tricky = "a,b \"q\"\nnext line";
        row(tricky, 1000, 1, 0);
        BulkResultStore.rename(app(), row("plain", 2000, 0, 1), "My, name");
        // The rows as stored are kept to compare with what the import brings back.
        List<String> stored = rows(BulkResultStore.CSV_COLUMNS);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A folder that takes no file, as without the storage permission
        downloads.delete();
        // Downloads becomes a link to /proc, where the export cannot write its file.
        Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc"));
        BarcodeCaptureActivity activity = TestApp.start();
        HistoryFragment f = await(activity.showHistoryFragment(-1, -1, -1, false), null);
        // Options slot 3, icon 1 exports; the failed write makes the activity ask for storage with
        // request code 13.
        options(activity, 3);
        pick(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(13, request.requestCode);
        // Removing the link lets the retried export create history.csv in a real Downloads folder.
        Files.delete(downloads.toPath());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting code 13 runs the export again, and it now writes the file read below.
        activity.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        byte[] csv = Files.readAllBytes(new File(downloads, "history.csv").toPath());

        app().getContentResolver().delete(HistoryContract.CONTENT_URI, null, null);
        Uri picked = Uri.parse("content://files.test/history.csv");
        // Reading the picked file throws SecurityException, as with a file the app may not read.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            throw new SecurityException();
        });
        // Options slot 1 imports: it starts an ACTION_GET_CONTENT picker, and the picked URI is
        // fed back as its result.
        options(activity, 1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        request = shadowOf(activity).getLastRequestedPermission();
        // The failed read asks for permission with code 15 and imports nothing yet.
        assertEquals(15, request.requestCode);
        assertTrue(rows().isEmpty());
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(csv));
        Cursor old = adapter(f).getCursor();
        // Granting code 15 retries the read, now from the exported bytes, and the list reloads.
        activity.onRequestPermissionsResult(15, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        await(f, old);
        // Every CSV column, the name and the quoted text included, comes back as it was stored.
        assertEquals(stored, rows(BulkResultStore.CSV_COLUMNS));
        assertEquals(Arrays.asList("plain", tricky), texts(f));

        // A storage result that comes back with no list or result screen left is dropped.
        activity.onBackPressed();
        TestApp.idle();
        // With the list gone, a late grant for code 13 is ignored and the activity keeps running.
        activity.onRequestPermissionsResult(13, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedCsvFileIsImportedIntoTheHistory() throws Exception {
        Uri shared = Uri.parse("content://files.test/shared.csv");
        // The header holds only three columns in its own order, and the import maps them by name.
        shadowOf(app().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(
                "text,timestamp,favorite\r\nfrom file,5000,0\r\n".getBytes(StandardCharsets.UTF_8)));
        // An ACTION_SEND intent carrying a CSV URI starts the activity on the history list, found
        // under historyTag, with the file imported.
        BarcodeCaptureActivity activity = TestApp.start(new Intent(Intent.ACTION_SEND).setDataAndType(shared, "text/csv"));
        HistoryFragment f = (HistoryFragment) activity.getSupportFragmentManager().findFragmentByTag(HistoryFragment.historyTag);
        await(f, null);
        assertEquals(Arrays.asList("from file"), texts(f));
    }
}
