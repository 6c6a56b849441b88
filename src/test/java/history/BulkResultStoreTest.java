/*
 * Checks BulkResultStore directly against the history provider, seeding rows with
 * HistoryFragmentTest's row helper and reading them back newest first with rows. The favorite
 * column is 0 for history only, 1 for both lists and 2 for favourites only. Each test traces how a
 * store call moves rows between these values or removes them.
 */
package history;

import static history.HistoryFragmentTest.app;
import static history.HistoryFragmentTest.row;
import static history.HistoryFragmentTest.rows;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import scan.ScanFormat;
import scan.ScanResult;

/** The rules the history screens rest on: favorite values, ranges, duplicates, order, CSV. */
@RunWith(RobolectricTestRunner.class)
public class BulkResultStoreTest {

    @Test
    public void removingAndStarringFollowTheFavoriteValue() {
        int history = row("h", 4, 0, 0);
        int both = row("b", 3, 1, 0);
        int favourite = row("f", 2, 2, 0);
        int both2 = row("b2", 1, 1, 0);
        // Removing a both-lists row from one list keeps it in the other: it becomes 2 when removed
        // from the history and 0 when removed from the favourites. A history-only row deleted from
        // the history is gone.
        BulkResultStore.deleteEntry(app(), both, false, 1);
        BulkResultStore.deleteEntry(app(), both2, true, 1);
        BulkResultStore.deleteEntry(app(), history, false, 0);
        assertEquals(Arrays.asList("b/2", "f/2", "b2/0"), rows());
        BulkResultStore.deleteEntry(app(), favourite, true, 2);
        // With 1, a value of 0 becomes 1 and a 2 is left as it is. With 0, as below, a 1 becomes 0
        // and a row at 2 is deleted.
        BulkResultStore.setFavorite(app(), both2, 1);
        BulkResultStore.setFavorite(app(), both, 1);
        assertEquals(Arrays.asList("b/2", "b2/1"), rows());
        BulkResultStore.setFavorite(app(), both2, 0);
        BulkResultStore.setFavorite(app(), both, 0);
        assertEquals(Arrays.asList("b2/0"), rows());
    }

    @Test
    public void deleteRangeClearsOneListBetweenItsBounds() {
        row("early", 100, 0, 0);
        row("h", 200, 0, 0);
        row("b", 250, 1, 0);
        row("f", 300, 2, 0);
        row("late", 400, 1, 0);
        // Bounds are timestamps, and 200 is included: h at 200 goes, b at 250 drops to 2, and the
        // rows at 100 and 400 stay.
        BulkResultStore.deleteRange(app(), false, 200, 300);
        assertEquals(Arrays.asList("late/1", "f/2", "b/2", "early/0"), rows());
        // An upper bound of -1 leaves the range open, so late at 400 also loses its favourite
        // mark, while b and f, now favourites only, are deleted.
        BulkResultStore.deleteRange(app(), true, 250, -1);
        assertEquals(Arrays.asList("late/0", "early/0"), rows());
    }

    @Test
    public void removeDuplicatesTakesOtherCopiesOutOfTheHistory() {
        row("x", 5, 0, 0);
        row("x", 4, 1, 0);
        row("x", 3, 2, 0);
        row("y", 2, 0, 0);
        int kept = row("x", 1, 0, 0);
        // The id is passed as a string. Other history copies of x are dropped, or turned from 1
        // into 2, while the favourites-only copy and y stay.
        new BulkResultStore(app(), false).removeDuplicates("x", kept + "");
        assertEquals(Arrays.asList("x/2", "x/2", "y/0", "x/0"), rows());
    }

    @Test
    public void newRowsGoToTheTopOfTheFavouritesOrder() {
        row("old", 1, 1, 7);
        BulkResultStore store = new BulkResultStore(app(), true);
        // prepare comes before insert and flush after it; by the read below the buffered row has
        // been written.
        store.prepare();
        store.insert(app(), new ScanResult("scan", new byte[]{1, 2}, ScanFormat.QR_CODE, 2L), null);
        store.flush();
        store.insertRecord(app(), new ScanResult("made", null, ScanFormat.EAN_13, 3L), "label", true);
        // The favourites order grows from the highest value, 7, so the buffered scan gets 8 and
        // the record 9. Byte details are stored as Base64, so {1, 2} becomes AQI=, and display
        // falls back to the text when null is passed.
        assertEquals(Arrays.asList("made/9/label/1/EAN_13", "scan/8/scan/0/QR_CODE/AQI=", "old/7/old/0/QR_CODE"),
                rows("text", "sorting_order", "display", "created", "format", "details"));
    }

    @Test
    public void importReadsQuotedFieldsByTheHeaderLine() {
        String csv = "\uFEFFname,Text,favorite,timestamp\r\n"
                + "\"N, \"\"1\"\"\",\"multi\r\nline, \"\"q\"\"\",9,20\n"
                + ",plain,2,10";
        // The byte order mark is skipped and columns are found by header name regardless of case.
        // Quoted fields keep commas, doubled quotes and line breaks, and lines may end in CRLF, LF
        // or nothing.
        assertEquals(2, BulkResultStore.importCsv(app(), csv));
        // A favorite of 9 is stored as 0, and the empty name as null, so plain shows no name.
        assertEquals(Arrays.asList("multi\r\nline, \"q\"/0/N, \"1\"", "plain/2"), rows());
    }
}
