/*
 * Exercises the history content provider through the application's ContentResolver. It covers
 * plain insert, query, update and delete on HistoryContract.CONTENT_URI and on single-row URIs. It
 * also covers a reorder route driven only by selection arguments, a route that returns the largest
 * sorting_order, and paths the provider does not match. The tests start from an empty store, as
 * the count of two and the null maximum show.
 */
package com.prilano.android.history.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.HistoryContract;

@RunWith(RobolectricTestRunner.class)
public class QrsProviderTest {

    private static final Uri REORDER = Uri.parse("content://com.prilano.historyqrs.provide/reorderhistoryqrs");
    private static final Uri LAST_ORDER = Uri.parse("content://com.prilano.historyqrs.provide/lasyorderid");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the id parsed from the URI the provider hands back; a null URI fails the test before
     * parsing.
     */
    private long insert(String text, long timestamp, int order) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("timestamp", timestamp);
        values.put("sorting_order", order);
        Uri uri = resolver.insert(HistoryContract.CONTENT_URI, values);
        assertNotNull(uri);
        return ContentUris.parseId(uri);
    }

    /**
     * Reads one row's sorting_order through its id URI; a missing row fails the moveToFirst
     * assertion.
     */
    private int orderOf(long id) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(HistoryContract.CONTENT_URI, id),
                new String[]{"sorting_order"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void insertQueryUpdateDelete() {
        long first = insert("a", 1, 0);
        long second = insert("b", 2, 0);
        try (Cursor c = resolver.query(HistoryContract.CONTENT_URI, new String[]{"id", "text"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("b", c.getString(1)); // newest first
        }
        ContentValues values = new ContentValues();
        // Updates the name column, which the insert never set, so the next query shows the update
        // reached the row.
        values.put("name", "renamed");
        assertEquals(1, resolver.update(ContentUris.withAppendedId(HistoryContract.CONTENT_URI, first), values, null, null));
        try (Cursor c = resolver.query(ContentUris.withAppendedId(HistoryContract.CONTENT_URI, first),
                new String[]{"name", "favorite"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("renamed", c.getString(0));
            // favorite was never written, so it reads 0.
            assertEquals(0, c.getInt(1));
        }
        assertEquals(1, resolver.delete(ContentUris.withAppendedId(HistoryContract.CONTENT_URI, second), null, null));
        // A selection with an argument deletes on the base URI, removing the one row whose text is
        // "a".
        assertEquals(1, resolver.delete(HistoryContract.CONTENT_URI, "text=?", new String[]{"a"}));
    }

    @Test
    public void reorderShiftsTheRangeAndPutsTheRowAtOldPos() {
        // Orders start at 1 to 4 for a to d.
        long a = insert("a", 1, 1);
        long b = insert("b", 2, 2);
        long c = insert("c", 3, 3);
        long d = insert("d", 4, 4);
        // move down: orders 1..3 shift up by one, the row lands at oldPos
        resolver.update(REORDER, null, null, new String[]{"3", "1", "0", "0", String.valueOf(d)});
        assertEquals(2, orderOf(a));
        assertEquals(3, orderOf(b));
        assertEquals(4, orderOf(c));
        assertEquals(1, orderOf(d));
        // move up: orders 2..4 shift down by one
        resolver.update(REORDER, null, null, new String[]{"2", "4", "0", "0", String.valueOf(a)});
        assertEquals(4, orderOf(a));
        assertEquals(2, orderOf(b));
        assertEquals(3, orderOf(c));
        assertEquals(1, orderOf(d));
    }

    @Test
    public void lastOrderRoute() {
        try (Cursor c = resolver.query(LAST_ORDER, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // With no rows, the maximum comes back as SQL NULL, not 0.
            assertTrue(c.isNull(0));
        }
        insert("a", 1, 7);
        insert("b", 2, 3);
        try (Cursor c = resolver.query(LAST_ORDER, null, null, null, null)) {
            c.moveToFirst();
            // Gives 7 though 3 was inserted later, so the route returns the largest order, not the
            // latest.
            assertEquals(7, c.getInt(c.getColumnIndex("max_order_index")));
        }
    }

    @Test
    public void unknownUri() {
        // A path under the same authority that the provider does not match. Every operation
        // reports nothing instead of throwing: null for query, insert and getType, and 0 for
        // update and delete.
        Uri unknown = Uri.parse("content://com.prilano.historyqrs.provide/other");
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(0, resolver.update(unknown, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(unknown, null, null));
        assertNull(resolver.getType(unknown));
    }
}
