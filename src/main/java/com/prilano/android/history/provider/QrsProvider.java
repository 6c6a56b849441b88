/*
 * Serves one SQLite history table through a ContentProvider and picks what to do by matching each
 * URI against four patterns: the whole table, one row by numeric id, a reorder request, and a
 * lookup of the largest sorting_order. Every method except onCreate is synchronized and uses the
 * single DatabaseHelper that onCreate creates, so onCreate must run first. Deletes, inserts and
 * updates notify observers, so cursors registered through setNotificationUri reload. A reorder
 * shifts a range of sorting_order values in one UPDATE and then writes oldPos into the row with
 * the given id.
 */
package com.prilano.android.history.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import store.HistoryContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QrsProvider extends ContentProvider {

    /**
     * These are the codes uriMatcher returns. Every switch keys on them, and any other URI takes
     * the default branch, which returns 0 or null.
     */
    private static final int HISTORY = 1;
    private static final int HISTORY_ID = 2;
    private static final int REORDER_QR = 3;
    private static final int LAST_ORDER = 4;

    private static final String AUTHORITY = "com.prilano.historyqrs.provide";
    private static final String TABLE_NAME = "history";
    private static final String DATABASE_NAME = "barcode_scanner_history.db";
    /**
     * Raising this runs DatabaseHelper.onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 6;
    private static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mat.scan.qr.his.afs14";
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mat.scan.qr.his.afs14";

    /**
     * Primary-key column; HISTORY_ID requests build their row filter from it.
     */
    private static final String _ID = "id";
    private static final String TEXT_COLUMN = "text";
    private static final String FORMAT_COLUMN = "format";
    private static final String DISPLAY_COLUMN = "display";
    private static final String TIMESTAMP_COLUMN = "timestamp";
    private static final String DETAILS_COLUMN = "details";
    private static final String CREATED_COLUMN = "created";
    private static final String FAVORITE_COLUMN = "favorite";
    private static final String NAME_COLUMN = "name";
    private static final String SORTING_COLUMN = "sorting_order";

    private static final UriMatcher uriMatcher;
    /**
     * Maps each column name to itself and is set on the query builder, so a projection may name
     * only these columns; asking for any other makes the builder throw.
     */
    private static HashMap<String, String> projectionMap;

    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put(_ID, _ID);
        projectionMap.put(TEXT_COLUMN, TEXT_COLUMN);
        projectionMap.put(FORMAT_COLUMN, FORMAT_COLUMN);
        projectionMap.put(DISPLAY_COLUMN, DISPLAY_COLUMN);
        projectionMap.put(TIMESTAMP_COLUMN, TIMESTAMP_COLUMN);
        projectionMap.put(DETAILS_COLUMN, DETAILS_COLUMN);
        projectionMap.put(CREATED_COLUMN, CREATED_COLUMN);
        projectionMap.put(FAVORITE_COLUMN, FAVORITE_COLUMN);
        projectionMap.put(NAME_COLUMN, NAME_COLUMN);
        projectionMap.put(SORTING_COLUMN, SORTING_COLUMN);

        // With NO_MATCH, unregistered URIs give -1 and fall to each switch's default branch. "#"
        // matches only a numeric segment, so historyqrs/42 gives HISTORY_ID.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "historyqrs", HISTORY);
        uriMatcher.addURI(AUTHORITY, "historyqrs/#", HISTORY_ID);
        uriMatcher.addURI(AUTHORITY, "reorderhistoryqrs", REORDER_QR);
        uriMatcher.addURI(AUTHORITY, "lasyorderid", LAST_ORDER);
    }

    /**
     * Created in onCreate and used by every other method, so it is null until the platform has
     * called onCreate.
     */
    private DatabaseHelper dbHelper;

    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case HISTORY:
                // The caller's where clause is used unchanged here, so a null where deletes every
                // row.
                count = db.delete(
                        TABLE_NAME,
                        where,
                        whereArgs);
                break;
            case HISTORY_ID:
                // Path segment 1 is the id, so historyqrs/42 gives "42". The caller's where is
                // ANDed on in parentheses: deleting historyqrs/42 with "favorite=1" becomes id=42
                // AND (favorite=1).
                String id = uri.getPathSegments().get(1);
                count = db.delete(
                        TABLE_NAME,
                        _ID + "=" + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                // Unmatched URIs delete nothing and send no change notification.
                return 0;
        }
        // Observers of the exact URI passed in are notified, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        // Only the two table URIs have a MIME type; REORDER_QR, LAST_ORDER and unmatched URIs give
        // null.
        switch (uriMatcher.match(uri)) {
            case HISTORY:
                return CONTENT_TYPE;
            case HISTORY_ID:
                return CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        // Only the table URI accepts inserts; any other URI returns null without touching the
        // database.
        if (uriMatcher.match(uri) != HISTORY) {
            return null;
        }
        ContentValues values;
        // A copy is made so the caller's ContentValues stays unchanged, and null input becomes an
        // empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // TIMESTAMP_COLUMN is the null-column hack: with empty values SQLite still needs one named
        // column, so the row gets timestamp NULL and every other column its default.
        long rowId = db.insert(TABLE_NAME, TIMESTAMP_COLUMN, values);
        // insert returns -1 on failure, and then nothing is notified and null is returned. The
        // returned URI is built on HistoryContract.CONTENT_URI, not on the uri argument.
        if (rowId > 0) {
            Uri historyUri = ContentUris.withAppendedId(HistoryContract.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(historyUri, null);
            return historyUri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded; the database file itself is opened only
        // on the first get*Database call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case HISTORY:
                qb.setTables(TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case HISTORY_ID:
                qb.setTables(TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                // The builder ANDs this id=N filter with the caller's where clause when query()
                // runs.
                qb.appendWhere(_ID + '=' + uri.getPathSegments().get(1));
                break;
            case LAST_ORDER:
                // Returns one row with the column max_order_index, which is NULL on an empty
                // table. This path ignores the projection, where clause and sort order.
                Cursor c = db.rawQuery("SELECT MAX (" + SORTING_COLUMN + ") AS max_order_index FROM " + TABLE_NAME, null);
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            default:
                return null;
        }

        // If no sort order is specified use the default
        String orderBy;
        // With no sort order given, rows come newest first by timestamp; any order the caller
        // supplies replaces this.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = TIMESTAMP_COLUMN + " DESC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        Cursor c = qb.query(db, projection, where, whereArgs, null, null, orderBy);
        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            // whereArgs must hold five numbers in this order: new position, old position, newSec,
            // oldSec and the id of the moved row. The values and where arguments are ignored.
            case REORDER_QR:
                try {
                    int newPos = Integer.parseInt(whereArgs[0]);
                    int oldPos = Integer.parseInt(whereArgs[1]);
                    long newSec = Long.parseLong(whereArgs[2]);
                    long oldSec = Long.parseLong(whereArgs[3]);
                    long rowId = Long.parseLong(whereArgs[4]);

                    StringBuilder sb = new StringBuilder();
                    // For example, newPos 5 and oldPos 2 add 1 to every sorting_order from 2 to 5,
                    // while newPos 2 and oldPos 5 subtract 1 across 2 to 5. Equal positions shift
                    // that single value up only when newSec is greater than oldSec, and down
                    // otherwise.
                    if (newPos > oldPos || ((newPos == oldPos) && newSec > oldSec)) {
                        sb.append("UPDATE ")
                                .append(TABLE_NAME).append(" SET ")
                                .append(SORTING_COLUMN).append(" = (").append(SORTING_COLUMN).append(" + 1) WHERE (").append(SORTING_COLUMN).append(" BETWEEN ")
                                .append(oldPos).append(" AND ").append(newPos)
                                .append(" ) ");
                    } else {
                        sb.append("UPDATE ")
                                .append(TABLE_NAME).append(" SET ")
                                .append(SORTING_COLUMN).append(" = (").append(SORTING_COLUMN).append(" - 1) WHERE (").append(SORTING_COLUMN).append(" BETWEEN ")
                                .append(newPos).append(" AND ").append(oldPos)
                                .append(" ) ");
                    }
                    db.execSQL(sb.toString());

                    // After the shift, the row with id rowId gets oldPos as its sorting_order,
                    // overwriting whatever the range update gave it.
                    ContentValues contentValues = new ContentValues(1);
                    contentValues.put(SORTING_COLUMN, oldPos);
                    db.update(TABLE_NAME, contentValues, _ID + "=" + rowId, null);

                    // The table URI is notified rather than the reorder URI, so cursors from
                    // HISTORY queries refresh.
                    getContext().getContentResolver().notifyChange(HistoryContract.CONTENT_URI, null);
                } catch (Throwable e) {
                }
                // This path returns 0 every time, because count is not assigned here. A parse
                // error, a missing argument or an SQL error is caught, and then no notification is
                // sent.
                return count;
            case HISTORY:
                count = db.update(
                        TABLE_NAME,
                        values,
                        where,
                        whereArgs);
                break;
            case HISTORY_ID:
                // The id is taken and the where clause combined just as in delete, so a caller can
                // narrow a row update further.
                String id = uri.getPathSegments().get(1);
                count = db.update(
                        TABLE_NAME,
                        values,
                        _ID + '=' + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                // LAST_ORDER and unmatched URIs update nothing and send no notification.
                return 0;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid when an insert leaves it
         * out; timestamp, favorite, created and sorting_order default to 0.
         */
        void createTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + _ID + " INTEGER PRIMARY KEY, "
                    + TEXT_COLUMN + " TEXT, "
                    + FORMAT_COLUMN + " TEXT, "
                    + DISPLAY_COLUMN + " TEXT, "
                    + TIMESTAMP_COLUMN + " INTEGER DEFAULT 0, "
                    + FAVORITE_COLUMN + " INTEGER DEFAULT 0, "
                    + CREATED_COLUMN + " INTEGER DEFAULT 0, "
                    + NAME_COLUMN + " TEXT, "
                    + SORTING_COLUMN + " INTEGER DEFAULT 0 , "
                    + DETAILS_COLUMN + " TEXT);");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Below version 6 the old rows are read into memory, the table is rebuilt with the
            // current schema and the rows are inserted again. Their favorite, created, name and
            // sorting_order start at the defaults, and their ids are assigned afresh. With
            // DATABASE_VERSION at 6, onUpgrade only ever gets an oldVersion below 6.
            if (oldVersion < 6) {
                // Only the columns read here are copied to the new table.
                Cursor cursor = db.query(TABLE_NAME, new String[]{_ID, TEXT_COLUMN, FORMAT_COLUMN,
                        DISPLAY_COLUMN, TIMESTAMP_COLUMN, DETAILS_COLUMN}, null, null, null, null, null);
                List<Object[]> objects = null;
                try {
                    if (cursor != null) {
                        // objects is non-null only when a cursor was returned. If reading fails
                        // partway, the rows gathered so far are still inserted again below.
                        objects = new ArrayList<>(cursor.getCount());
                        if (cursor.moveToFirst()) {
                            do {
                                // Note the ordinals here are shifted by one from _ID.
                                objects.add(new Object[]{cursor.getString(1),
                                        cursor.getString(2),
                                        cursor.getString(3),
                                        cursor.getLong(4),
                                        cursor.getString(5)});
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                } catch (Throwable e) {
                    // this will be invoked when any db exception happen, but
                    // no matter what exception happen, we should not crash
                }
                // The table is dropped and recreated whether or not the read succeeded.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
                if (objects != null) {
                    try {
                        db.beginTransaction();
                        for (int i = 0; i < objects.size(); i++) {
                            Object[] row = objects.get(i);
                            ContentValues values = new ContentValues();
                            values.put(TEXT_COLUMN, (String) row[0]);
                            values.put(FORMAT_COLUMN, (String) row[1]);
                            values.put(DISPLAY_COLUMN, (String) row[2]);
                            values.put(TIMESTAMP_COLUMN, (Long) row[3]);
                            values.put(DETAILS_COLUMN, (String) row[4]);
                            // values holds no id, so each copied row gets a fresh one.
                            db.insert(TABLE_NAME, _ID, values);
                        }
                        // All the copied rows are committed together in one transaction.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    } catch (Throwable e) {
                    }
                }
            } else {
                // Here the table is recreated empty, so existing history is dropped; this runs
                // only once DATABASE_VERSION is raised above 6.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
            }
        }

    }

}
