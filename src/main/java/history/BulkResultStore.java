/*
 * Reads and writes the scan-history rows through the content provider, and moves them in and out
 * of CSV and plain-text files. Instance methods insert new codes and use the favorites flag plus a
 * cached sorting_order that prepare fills and insertValues clears after one use; everything else
 * is static and works on row ids. Every delete or un-star checks the favorite value first, so that
 * a row in both lists (1) turns into 0 or 2 instead of vanishing. export turns rows into text
 * through readRow and toCsv or toText, and collectUris, importFiles, importCsv and parseCsv read
 * such CSV back.
 */
package history;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import com.lizma.scan.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import handler.ResultItem;
import scan.ScanFormat;
import scan.ScanResult;
import store.HistoryContract;
import store.HistoryItem;

/**
 * The stored scans and created codes, kept by QrsProvider and reached through the
 * ContentResolver. A row's favorite value says which lists show it: 0 the history, 1 the history
 * and the favourites, 2 the favourites only. Removing a row from one list keeps it for the other
 * when it is in both; starring and un-starring follow the same rule.
 */
public class BulkResultStore {

    /** Columns of every list and lookup, in this order. */
    public static final String[] PROJECTION = {"text", "display", "format", "timestamp", "details",
            "favorite", "created", "id", "name", "sorting_order"};

    /** Columns of an exported CSV file, in this order; an import maps them by its header line. */
    static final String[] CSV_COLUMNS = {"text", "display", "format", "timestamp", "details",
            "favorite", "created", "name"};

    /**
     * Provider routes beside the plain content URI: the first rewrites sorting_order for a drag,
     * the second gives the highest sorting_order in its first column.
     */
    static final Uri REORDER_URI = Uri.parse("content://" + HistoryContract.AUTHORITY + "/reorderhistoryqrs");
    static final Uri LAST_ORDER_URI = Uri.parse("content://" + HistoryContract.AUTHORITY + "/lasyorderid");

    /**
     * Id of the history list's loader in the caller's LoaderManager; restartLoader uses it to find
     * a loader that already exists.
     */
    private static final int LOADER_ID = 2;

    private final Context context;
    private final boolean favorites;
    /**
     * True only between prepare and the next insert; nextOrder is used only while it is set.
     */
    private boolean prepared = false;
    private int nextOrder;

    /**
     * favorites: rows that this store inserts start in both lists (favorite 1) instead of the
     * history alone.
     */
    public BulkResultStore(Context context, boolean favorites) {
        this.context = context;
        this.favorites = favorites;
    }

    /**
     * Reads the place of the next row in the favourites order, so the insert that follows needs
     * no lookup of its own. Runs on the calling thread.
     */
    public void prepare() {
        // The value read here serves the next insert only, since insertValues clears prepared
        // after using it.
        nextOrder = readNextOrder(context.getContentResolver());
        prepared = true;
    }

    /** Forgets what prepare read; the next insert looks its order up again. */
    public void flush() {
        // nextOrder keeps its value but is ignored until prepare runs again.
        prepared = false;
    }

    /** The code's own columns; display falls back to the text. */
    private static ContentValues codeValues(ScanResult result, String display) {
        // Only the code's own columns go in here; favorite, created and sorting_order are added by
        // the callers, which lets replaceRecord update a row without touching its lists, name or
        // order.
        ContentValues values = new ContentValues();
        values.put("text", result.getText());
        values.put("format", formatName(result.getBarcodeFormat()));
        values.put("display", display != null ? display : result.getText());
        values.put("timestamp", result.getTimestamp());
        return values;
    }

    /** Stores a fresh scan and returns its row id, or -1 when nothing was stored. */
    public int insert(Context context, ScanResult result, ResultItem item) {
        CharSequence display = item != null ? item.getDisplayContents() : null;
        ContentValues values = codeValues(result, display != null ? display.toString() : null);
        // Raw bytes are kept as single-line Base64 in details; a result without them leaves the
        // column unset.
        if (result.getRawBytes() != null) {
            values.put("details", Base64.encodeToString(result.getRawBytes(), Base64.NO_WRAP));
        }
        // A fresh scan is never marked as created; favorites chooses between the history alone (0)
        // and both lists (1).
        values.put("favorite", favorites ? 1 : 0);
        values.put("created", 0);
        return insertValues(context, values);
    }

    /** Stores a code; label is its readable contents. Returns the row id, or -1. */
    public int insertRecord(Context context, ScanResult result, String label, boolean created) {
        ContentValues values = codeValues(result, label);
        values.put("favorite", favorites ? 1 : 0);
        values.put("created", created ? 1 : 0);
        return insertValues(context, values);
    }

    /**
     * Puts a new code in the row id, keeping its name and lists. A row that is gone is stored
     * anew as a created code; the id of the row that holds the code is returned.
     */
    public int replaceRecord(int id, Context context, ScanResult result, String label) {
        ContentValues values = codeValues(result, label);
        // A negative id skips the update and counts as a missing row, e.g. id -1 stores a new
        // created row and returns that row's id.
        int count = id < 0 ? 0 : resolver(context).update(HistoryContract.CONTENT_URI, values,
                "id = ?", new String[]{String.valueOf(id)});
        if (count > 0) {
            return id;
        }
        // insertRecord applies this store's favorites flag, so a row stored anew goes into the
        // same lists as any new insert, and -1 comes back when the insert fails.
        return insertRecord(context, result, label, true);
    }

    /**
     * Takes the other rows of the same text out of the history (row keepId stays): a row only
     * there goes, a row in both lists stays a favourite.
     */
    public void removeDuplicates(String text, String keepId) {
        if (text == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        // First, duplicates that are only in the history (0) are deleted.
        resolver.delete(HistoryContract.CONTENT_URI, "text = ? AND id != ? AND favorite = ?",
                new String[]{text, keepId, "0"});
        ContentValues values = new ContentValues();
        // Then duplicates in both lists (1) become favourites only (2); rows already at 2 are left
        // alone.
        values.put("favorite", 2);
        resolver.update(HistoryContract.CONTENT_URI, values, "text = ? AND id != ? AND favorite = ?",
                new String[]{text, keepId, "1"});
    }

    /** Starts (the first time for this view) or restarts the history list's loader. */
    public void restartLoader(LoaderManager manager, LoaderManager.LoaderCallbacks<Cursor> callbacks,
                              boolean loadRequested, Bundle args) {
        // An explicit request or a loader that already exists gets restartLoader so the new args
        // take effect; initLoader on an existing id would keep the old loader and its args.
        if (loadRequested || manager.getLoader(LOADER_ID) != null) {
            manager.restartLoader(LOADER_ID, args, callbacks);
        } else {
            manager.initLoader(LOADER_ID, args, callbacks);
        }
    }

    /**
     * Moves a favourite dragged from list position from to position to, onto the place of the
     * row that was there, through the provider's reorder route. movedOrder and targetOrder are
     * the two rows' sorting_order, movedTime and targetTime their timestamps (which break ties).
     */
    public void updateItem(int to, int from, long movedTime, int movedOrder, int targetOrder,
                           int movedId, long targetTime, int targetId) {
        // Dropping a row on its own place or onto itself changes nothing, so no update is sent.
        if (to == from || movedId == targetId) {
            return;
        }
        // The five values travel as selection arguments in this order: moved order, target order,
        // moved time, target time, moved id; the values and where clause are null.
        context.getContentResolver().update(REORDER_URI, null, null, new String[]{
                String.valueOf(movedOrder), String.valueOf(targetOrder), String.valueOf(movedTime),
                String.valueOf(targetTime), String.valueOf(movedId)});
    }

    public static void rename(Context context, int id, String name) {
        // A null context or negative id is ignored; a null name is put as a null value.
        if (context == null || id < 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        resolver(context).update(HistoryContract.CONTENT_URI, values, "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Removes row id from one list; favorite is its value. A row in both lists (1) stays in the
     * other one; any other row is deleted.
     */
    public static void deleteEntry(Context context, long id, boolean favoritesOnly, int favorite) {
        if (context == null || id < 0) {
            return;
        }
        String[] args = {String.valueOf(id)};
        // A row in both lists keeps the other one: leaving the favourites sets 0, leaving the
        // history sets 2.
        if (favorite == 1) {
            ContentValues values = new ContentValues();
            values.put("favorite", favoritesOnly ? 0 : 2);
            resolver(context).update(HistoryContract.CONTENT_URI, values, "id = ?", args);
        } else {
            // A row at 0 or 2 is in one list only, so removing it from that list deletes the row.
            resolver(context).delete(HistoryContract.CONTENT_URI, "id = ?", args);
        }
    }

    /**
     * Stars (favorite > 0) or un-stars row id. A starred history row goes into both lists;
     * un-starring takes it out of the favourites, and a row that was only there is deleted.
     */
    public static void setFavorite(Context context, int id, int favorite) {
        if (context == null || id < 0) {
            return;
        }
        // The current favorite value is read first, since the change depends on which lists hold
        // the row.
        Cursor cursor = query(context, id);
        if (cursor == null) {
            return;
        }
        int current;
        try {
            // A missing row makes the call a no-op; the cursor is closed on every path.
            if (!cursor.moveToFirst()) {
                return;
            }
            // Column 5 of PROJECTION is favorite.
            current = cursor.getInt(5);
        } finally {
            cursor.close();
        }
        String[] args = {String.valueOf(id)};
        ContentValues values = new ContentValues();
        if (favorite > 0) {
            // Starring a history-only row (0) puts it in both lists (1); a row at 1 or 2 is
            // already a favourite and stays as it is.
            if (current == 0) {
                values.put("favorite", 1);
                resolver(context).update(HistoryContract.CONTENT_URI, values, "id = ?", args);
            }
        } else if (current == 1) {
            values.put("favorite", 0);
            resolver(context).update(HistoryContract.CONTENT_URI, values, "id = ?", args);
        } else if (current == 2) {
            resolver(context).delete(HistoryContract.CONTENT_URI, "id = ?", args);
        }
    }

    /** Row id in PROJECTION's columns; the caller closes it. */
    public static Cursor query(Context context, int id) {
        return resolver(context).query(HistoryContract.CONTENT_URI, PROJECTION, "id = ?",
                new String[]{String.valueOf(id)}, null);
    }

    /** The code stored in row id, or null when there is none. */
    public static ScanResult findById(Context context, int id) {
        if (context == null || id < 0) {
            return null;
        }
        Cursor cursor = query(context, id);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Indexes follow PROJECTION: 0 text, 2 format, 3 timestamp; the second and fourth
            // arguments are null, so stored details aren't carried back.
            return new ScanResult(cursor.getString(0), null, parseFormat(cursor.getString(2)), null,
                    cursor.getLong(3));
        } finally {
            cursor.close();
        }
    }

    public static boolean recordExists(Context context, int id) {
        if (context == null || id < 0) {
            return false;
        }
        Cursor cursor = query(context, id);
        if (cursor == null) {
            return false;
        }
        try {
            // True when the query found the row; the cursor is closed before the answer is
            // returned.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Clears one list of the rows stamped from start to end (a bound below 0 is open): rows only
     * in that list go, rows in both stay in the other.
     */
    public static void deleteRange(Context context, boolean favoritesOnly, long start, long end) {
        if (context == null) {
            return;
        }
        ArrayList<String> args = new ArrayList<>();
        // The first argument is the one-list value, 2 for the favourites or 0 for the history, and
        // range appends the timestamp bounds after it.
        args.add(favoritesOnly ? "2" : "0");
        // Example: the history with start 100 and end -1 gives favorite = ? AND timestamp >= ?
        // with arguments 0 and 100.
        String where = "favorite = ?" + range(start, end, args);
        resolver(context).delete(HistoryContract.CONTENT_URI, where, args.toArray(new String[0]));

        // The same where clause is reused with its first argument set to 1, so rows in both lists
        // within the range move to the other list instead of being deleted.
        args.set(0, "1");
        ContentValues values = new ContentValues();
        values.put("favorite", favoritesOnly ? 0 : 2);
        resolver(context).update(HistoryContract.CONTENT_URI, values, where, args.toArray(new String[0]));
    }

    /**
     * Undoes a removal: extras are the row as the list held it (HistoryAdapter.getItemExtras).
     * A row still stored gets its lists back; a deleted one is stored again under its id.
     */
    public static void restoreItem(Context context, boolean favoritesOnly, Bundle extras) {
        if (context == null || extras == null) {
            return;
        }
        // extras without an id give -1, which recordExists rejects, so the row is inserted and the
        // provider picks its id.
        int id = extras.getInt("id", -1);
        ContentValues values = new ContentValues();
        // A missing favorite falls back to the list the removal came from: 2 for the favourites, 0
        // for the history.
        values.put("favorite", extras.getInt("favorite", favoritesOnly ? 2 : 0));
        // A row that is still stored was only given a new favorite value by the removal, so
        // putting the old value back is enough.
        if (recordExists(context, id)) {
            resolver(context).update(HistoryContract.CONTENT_URI, values, "id = ?",
                    new String[]{String.valueOf(id)});
            return;
        }
        if (id >= 0) {
            // Inserting under the old id, when there is one, lets later lookups by that id find
            // the row again.
            values.put("id", id);
        }
        values.put("text", extras.getString("text"));
        values.put("display", extras.getString("display"));
        values.put("format", extras.getString("format"));
        values.put("timestamp", extras.getLong("timestamp"));
        values.put("details", extras.getString("details"));
        values.put("created", extras.getInt("created"));
        values.put("name", extras.getString("name"));
        // sorting_order comes back from the extras, so a restored favourite returns to its old
        // place in the order.
        values.put("sorting_order", extras.getInt("sorting_order"));
        resolver(context).insert(HistoryContract.CONTENT_URI, values);
    }

    /** A stored display text as one entry of a shared list: trimmed, with CRLF line breaks. */
    public static String formatForShare(String display) {
        if (display == null) {
            return "";
        }
        // CRLF is first turned into LF so that the second replace can't produce CR CR LF; e.g. a
        // CRLF b and a LF b both end as a CRLF b.
        return display.trim().replace("\r\n", "\n").replace("\n", "\r\n");
    }

    /**
     * Exports entries as text or as CSV (csv), to share with ACTION_SEND or to save (save) as a
     * file in Downloads. What is exported: with a cursor and its items, the selected items;
     * otherwise row id; with id below 0, the list (the favourites when favoritesOnly) between
     * start and end (a bound below 0 is open). name names a single entry's file. overwrite
     * replaces a file of the same name instead of numbering a new one. When the file can't be
     * written without the storage permission, it is asked for under requestCode, and the caller
     * repeats the export once it is granted.
     */
    public static void export(Activity activity, boolean save, String name, int id, boolean csv,
                              int requestCode, boolean favoritesOnly, long start, long end,
                              boolean overwrite, Cursor cursor, List<HistoryItem> items) {
        if (activity == null) {
            return;
        }
        ArrayList<String[]> rows = new ArrayList<>();
        // Selection mode: each checked, non-skipped item is read at its cursor position, and a
        // position the cursor can't reach is passed over.
        if (cursor != null && items != null) {
            for (HistoryItem item : items) {
                if (item.selected && !item.skipped && cursor.moveToPosition(item.cursorPosition)) {
                    rows.add(readRow(cursor));
                }
            }
        } else {
            Cursor found;
            if (id >= 0) {
                found = query(activity, id);
            } else {
                ArrayList<String> args = new ArrayList<>();
                // The history is favorite < 2 (values 0 and 1), the favourites favorite >= 1
                // (values 1 and 2), so a row in both lists shows up in either export.
                args.add(favoritesOnly ? "1" : "2");
                String where = (favoritesOnly ? "favorite >= ?" : "favorite < ?") + range(start, end, args);
                // Favourites come in their manual sorting_order with the newest first on ties; the
                // history is newest first.
                found = resolver(activity).query(HistoryContract.CONTENT_URI, PROJECTION, where,
                        args.toArray(new String[0]),
                        (favoritesOnly ? "sorting_order DESC, " : "") + "timestamp DESC");
            }
            if (found != null) {
                try {
                    while (found.moveToNext()) {
                        rows.add(readRow(found));
                    }
                } finally {
                    found.close();
                }
            }
        }
        // Nothing to export, including a selection with nothing checked, gives a toast and neither
        // a file nor a share.
        if (rows.isEmpty()) {
            Toast.makeText(activity, favoritesOnly ? R.string.history_empty_detail_fav
                    : R.string.history_empty_detail, Toast.LENGTH_LONG).show();
            return;
        }
        String content = csv ? toCsv(rows) : toText(rows);
        // A custom name is used only for a single row (id >= 0); lists are always named favourites
        // or history.
        String base = id >= 0 && name != null && !name.trim().isEmpty() ? name
                : favoritesOnly ? "favourites" : "history";

        // Sharing passes the whole content as EXTRA_TEXT with the base name as subject; no file is
        // written.
        if (!save) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(csv ? "text/csv" : "text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, base);
            sendIntent.putExtra(Intent.EXTRA_TEXT, content);
            activity.startActivity(Intent.createChooser(sendIntent, null));
            return;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            File file = exportFile(dir, base, csv ? ".csv" : ".txt", overwrite);
            // The content is written as UTF-8, and the stream is closed even when the write fails.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            Toast.makeText(activity, activity.getString(R.string.history_export_saved,
                    file.getAbsolutePath()), Toast.LENGTH_LONG).show();
        } catch (IOException | SecurityException e) {
            // With the permission already granted, a failure gives a failure toast instead of a
            // request.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                Toast.makeText(activity, R.string.history_export_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The files in a picked or shared intent (its data, clip items and stream), imported at once
     * with importFiles. The list is returned so that the caller can import it again once a
     * storage permission asked for under requestCode is granted.
     */
    public static ArrayList<Uri> collectUris(Activity activity, Intent data, boolean retry,
                                             int requestCode, Runnable onDone) {
        ArrayList<Uri> uris = new ArrayList<>();
        // A null intent gives an empty list, which importFiles still runs through, so onDone still
        // fires.
        if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Clip items, the data URI and EXTRA_STREAM can name the same file, so each URI is
                // added once, in that order.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri != null && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            if (data.getData() != null && !uris.contains(data.getData())) {
                uris.add(data.getData());
            }
            Parcelable stream = data.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri && !uris.contains(stream)) {
                uris.add((Uri) stream);
            }
        }
        importFiles(activity, uris, retry, requestCode, onDone);
        return uris;
    }

    /**
     * Reads CSV files (as export writes them) into the history and runs onDone. A file that
     * needs the storage permission stops the import and asks for it under requestCode, unless
     * this is the retry after a grant. Returns the number of rows stored.
     */
    public static int importFiles(Activity activity, ArrayList<Uri> uris, boolean retry,
                                  int requestCode, Runnable onDone) {
        int count = 0;
        if (activity == null || uris == null) {
            return count;
        }
        for (Uri uri : uris) {
            InputStream in;
            try {
                in = activity.getContentResolver().openInputStream(uri);
            } catch (SecurityException e) {
                // On the first attempt a missing read permission is requested and the import stops
                // at once, leaving the later files and onDone for the retry; on the retry, or with
                // the permission granted, the file is just skipped.
                if (!retry && ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                    return count;
                }
                continue;
            } catch (IOException e) {
                // A file that can't be opened is skipped.
                continue;
            }
            // openInputStream can give null; such a URI is skipped.
            if (in == null) {
                continue;
            }
            try {
                // The whole file is read into memory before parsing, and count adds up the rows
                // stored across all files.
                count += importCsv(activity, readText(in));
            } catch (IOException e) {
                // an unreadable file is passed over
            } finally {
                try {
                    // A close failure is ignored; the file's rows are already stored.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (onDone != null) {
            onDone.run();
        }
        return count;
    }

    /** Stores the rows of CSV text; returns how many were stored. */
    static int importCsv(Context context, String content) {
        List<List<String>> rows = parseCsv(content);
        if (rows.isEmpty()) {
            return 0;
        }
        String[] columns = CSV_COLUMNS;
        int first = 0;
        List<String> head = rows.get(0);
        // A first row with a text cell, in any case, is a header that sets the column order, e.g.
        // Name,TEXT maps column 0 to name and 1 to text; without one, every row is read by
        // CSV_COLUMNS' positions.
        if (indexOfIgnoreCase(head, "text") >= 0) {
            columns = new String[head.size()];
            for (int i = 0; i < columns.length; i++) {
                // Header names are trimmed and lower-cased to match the stored column names.
                columns[i] = head.get(i).trim().toLowerCase();
            }
            first = 1;
        }
        ContentResolver resolver = resolver(context);
        // The order is read once and then raised for each row that reaches the insert, so imported
        // rows get consecutive sorting_order values above all existing ones.
        int order = readNextOrder(resolver);
        int count = 0;
        for (int r = first; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            ContentValues values = new ContentValues();
            // Cells beyond the column list and missing cells at the end are both ignored; empty
            // cells are left out, so they count as missing.
            for (int i = 0; i < columns.length && i < row.size(); i++) {
                String value = row.get(i);
                if (!value.isEmpty()) {
                    values.put(columns[i], value);
                }
            }
            String text = values.getAsString("text");
            // A row without text, such as a blank line, is skipped without using an order number.
            if (text == null) {
                continue;
            }
            // Only the known columns are copied, each checked or given a default, so unknown
            // header names never reach the provider and an id column is never imported.
            ContentValues stored = new ContentValues();
            stored.put("text", text);
            stored.put("format", formatName(parseFormat(values.getAsString("format"))));
            String display = values.getAsString("display");
            stored.put("display", display != null ? display : text);
            // A missing or unparsable timestamp becomes the time of the import.
            stored.put("timestamp", parseLong(values.getAsString("timestamp"), System.currentTimeMillis()));
            stored.put("details", values.getAsString("details"));
            long favorite = parseLong(values.getAsString("favorite"), 0);
            // A favorite outside 0 to 2, e.g. 5 or -1, falls back to 0, the history alone; created
            // is 1 only for exactly 1.
            stored.put("favorite", favorite >= 0 && favorite <= 2 ? (int) favorite : 0);
            stored.put("created", parseLong(values.getAsString("created"), 0) == 1 ? 1 : 0);
            stored.put("name", values.getAsString("name"));
            stored.put("sorting_order", order++);
            // count holds only rows the provider gave a URI for.
            if (resolver.insert(HistoryContract.CONTENT_URI, stored) != null) {
                count++;
            }
        }
        return count;
    }

    /** RFC 4180 records: quoted fields may hold commas, doubled quotes and line breaks. */
    static List<List<String>> parseCsv(String content) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // A leading byte order mark is skipped.
        int i = content.startsWith("\uFEFF") ? 1 : 0;
        for (; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (quoted) {
                if (ch != '"') {
                    field.append(ch);
                } else if (i + 1 < content.length() && content.charAt(i + 1) == '"') {
                    // Inside quotes a doubled quote is one literal quote, and i++ consumes its
                    // second character.
                    field.append('"');
                    i++;
                } else {
                    // A single quote ends the quoted part, but the field goes on until a comma or
                    // line break.
                    quoted = false;
                }
            } else if (ch == '"') {
                // A quote outside quotes starts quoting even in mid-field, e.g. ab"c,d"e reads as
                // the one field abc,de.
                quoted = true;
            } else if (ch == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (ch == '\r' || ch == '\n') {
                // CRLF, a lone CR and a lone LF each end one record.
                if (ch == '\r' && i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(field.toString());
                field.setLength(0);
                rows.add(row);
                row = new ArrayList<>();
            } else {
                field.append(ch);
            }
        }
        // A last record without a line break is kept, while text that ends in a line break adds no
        // empty record after it; an empty string gives no rows.
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    static String toCsv(List<String[]> rows) {
        // The header is always CSV_COLUMNS, the same array readRow orders each row by, so header
        // and cells line up.
        StringBuilder builder = new StringBuilder();
        appendCsvLine(builder, CSV_COLUMNS);
        for (String[] row : rows) {
            appendCsvLine(builder, row);
        }
        return builder.toString();
    }

    /** Each entry: its name if it has one, its text, then its format and time. */
    static String toText(List<String[]> rows) {
        // Date and time follow the device locale; a missing or unparsable timestamp prints as the
        // start of the epoch.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        StringBuilder builder = new StringBuilder();
        for (String[] row : rows) {
            // Indexes follow CSV_COLUMNS: 7 name, 1 display, 0 text, 2 format, 3 timestamp;
            // display is preferred over text.
            if (row[7] != null && !row[7].isEmpty()) {
                builder.append(row[7]).append("\r\n");
            }
            builder.append(formatForShare(row[1] != null ? row[1] : row[0])).append("\r\n");
            builder.append(row[2]).append(", ")
                    .append(dateFormat.format(new Date(parseLong(row[3], 0)))).append("\r\n\r\n");
        }
        return builder.toString();
    }

    private static void appendCsvLine(StringBuilder builder, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            String value = values[i] == null ? "" : values[i];
            // A field holding a comma, quote or line break is quoted with its inner quotes
            // doubled, e.g. say "hi" becomes "say ""hi"""; null becomes an empty field.
            if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                    || value.indexOf('\r') >= 0) {
                builder.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else {
                builder.append(value);
            }
        }
        // Each record ends in CRLF, which parseCsv accepts.
        builder.append("\r\n");
    }

    /** The current row in CSV_COLUMNS' order. */
    private static String[] readRow(Cursor cursor) {
        String[] row = new String[CSV_COLUMNS.length];
        for (int i = 0; i < row.length; i++) {
            // Columns are found by name, so the cursor's own column order doesn't matter; a column
            // it lacks gives null.
            int index = cursor.getColumnIndex(CSV_COLUMNS[i]);
            row[i] = index >= 0 ? cursor.getString(index) : null;
        }
        return row;
    }

    private static File exportFile(File dir, String base, String extension, boolean overwrite) throws IOException {
        // A missing Downloads folder is created; failing that, the IOException reaches export's
        // error handling.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("No folder " + dir);
        }
        // Every run of characters other than letters, digits, dot, underscore, space and hyphen
        // becomes one underscore, e.g. My/List? gives My_List_.
        String clean = base.replaceAll("[^\\p{L}\\p{N}._ -]+", "_").trim();
        // Names are capped at 40 characters, and a name left empty falls back to history.
        if (clean.length() > 40) {
            clean = clean.substring(0, 40).trim();
        }
        if (clean.isEmpty()) {
            clean = "history";
        }
        File file = new File(dir, clean + extension);
        // Without overwrite the first free name wins: history.txt, then history (1).txt, history
        // (2).txt and so on.
        for (int n = 1; !overwrite && file.exists(); n++) {
            file = new File(dir, clean + " (" + n + ")" + extension);
        }
        return file;
    }

    /** The max sorting_order plus one, through the provider's "lasyorderid" route. */
    private static int readNextOrder(ContentResolver resolver) {
        Cursor cursor = resolver.query(LAST_ORDER_URI, null, null, null, null);
        int next = 0;
        if (cursor != null) {
            try {
                // No cursor, no row or a null value gives 0; e.g. a highest order of 7 gives 8.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    next = cursor.getInt(0) + 1;
                }
            } finally {
                cursor.close();
            }
        }
        return next;
    }

    private int insertValues(Context context, ContentValues values) {
        // A null context argument falls back to the store's own context.
        ContentResolver resolver = resolver(context != null ? context : this.context);
        // The prepared order is used once and then cleared, so two inserts after one prepare never
        // share a sorting_order; without prepare it is read now.
        values.put("sorting_order", prepared ? nextOrder : readNextOrder(resolver));
        prepared = false;
        Uri uri = resolver.insert(HistoryContract.CONTENT_URI, values);
        // A null URI from the provider means nothing was stored and gives -1; otherwise the row id
        // is cast to int.
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    /** " AND" clauses for the bounds that are set, their values added to args. */
    private static String range(long start, long end, ArrayList<String> args) {
        StringBuilder where = new StringBuilder();
        // A negative bound adds no clause, e.g. start -1 and end 500 give AND timestamp <= ? with
        // 500 appended to args.
        if (start >= 0) {
            where.append(" AND timestamp >= ?");
            args.add(String.valueOf(start));
        }
        if (end >= 0) {
            where.append(" AND timestamp <= ?");
            args.add(String.valueOf(end));
        }
        return where.toString();
    }

    private static ContentResolver resolver(Context context) {
        return context.getContentResolver();
    }

    private static String formatName(ScanFormat format) {
        // A null format is stored as QR_CODE, the same fallback parseFormat uses.
        return (format != null ? format : ScanFormat.QR_CODE).name();
    }

    /** A stored format name; QR_CODE for a missing or unknown one. */
    static ScanFormat parseFormat(String name) {
        if (name != null) {
            try {
                // valueOf is case-sensitive, so a lower-case or unknown name also ends at QR_CODE.
                return ScanFormat.valueOf(name.trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return ScanFormat.QR_CODE;
    }

    private static long parseLong(String value, long fallback) {
        if (value != null) {
            try {
                // Surrounding whitespace is trimmed; anything else unparsable gives the fallback.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    private static int indexOfIgnoreCase(List<String> values, String name) {
        for (int i = 0; i < values.size(); i++) {
            // Cells are trimmed before comparing, so a cell " Text " still matches text.
            if (values.get(i).trim().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The file is decoded as UTF-8, the encoding export writes; a byte order mark stays in the
        // text for parseCsv to skip.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
