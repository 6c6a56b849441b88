/*
 * A plain mutable holder for one line of a history list; whoever builds the list sets the fields
 * directly.
 */
package store;

/**
 * One line of a history list: a stored row (at cursorPosition of the list's cursor) or, when
 * skipped, the heading of a day that stands for the rows stamped from start to end.
 */
public class HistoryItem {
    public boolean selected;
    /** True for a day heading: it has no row of its own, so selection and removal pass it by. */
    public boolean skipped;
    public int cursorPosition;
    /** The row's place in history.ResultTypeTable.entries. */
    public int typeIndex;
    public int icon;
    /**
     * These stay -1 on ordinary rows; only day headings set the range.
     */
    public long start = -1;
    public long end = -1;
    public String title;
}
