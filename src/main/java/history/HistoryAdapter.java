/*
 * Turns a history cursor into RecyclerView lines. buildItems walks every row, finds its kind
 * through ResultItemFactory and ResultTypeTable, drops kinds the filter rejects and, in the plain
 * history, inserts a day heading. Each HistoryItem keeps its cursor position, so binding, menus,
 * selection and drops all move the one shared cursor back to that row before reading it. Selection
 * is held as row ids, so it survives a new cursor. Swipes and drags come from an ItemTouchHelper
 * the screen attaches; the adapter only marks swiped holders and, on a drop, reports both rows'
 * time, order and id so the screen can store the new order.
 */
package history;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import app.qrgen.ui.IconAdapter;
import handler.ResultItem;
import handler.ResultItemFactory;
import scan.ScanResult;
import store.HistoryItem;

/**
 * The lines of a history list over its cursor (BulkResultStore.PROJECTION): the entries that
 * pass the type filter, and in the plain history a heading before each day, which stands for
 * that day's rows. In batch mode a tap selects; otherwise it opens the entry.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** What the list asks of its screen. */
    public interface ItemListener {
        /**
         * Action id of the menu of the line at adapter position offset (see HistoryViewHolder).
         * menuPosition is the row id (-1 for a heading), display its text, oldName its name,
         * defText the name it shows without one; timestamp and lastId bound a heading's day
         * (-1 for an entry).
         */
        void onItemMenu(RecyclerView.ViewHolder viewHolder, HistoryViewHolder holder, View anchor,
                        int menuPosition, int offset, int id, int favorite, String display,
                        String oldName, String defText, long timestamp, long lastId);

        /** The star of row rowId, at itemPosition, was tapped. */
        void onToggle(int rowId, int itemPosition, int favorite);

        /**
         * Reported after a tap or long press selects. totalCount is items.size(), so it counts
         * heading lines as well as entries.
         */
        void onModeChanged(boolean batchMode, int selectedCount, int totalCount);

        /**
         * A favourite was dragged from position from to position to: the moved row (movedTime,
         * movedOrder, movedId) takes the place of the row that was at to (targetOrder,
         * targetTime, targetId).
         */
        void onDataChanged(int to, int from, long movedTime, int movedOrder, int targetOrder, int movedId,
                           long targetTime, int targetId);

        /** The line of row rowId was tapped. */
        void onRowClicked(int rowId);
    }

    /**
     * Payload passed to notifyItemChanged for a swiped entry. onBindViewHolder skips rebinding on
     * it, and HistoryItemAnimator reuses the holder and ends its change at once.
     */
    static final Object SWIPED = "swiped";
    /**
     * The view type follows HistoryItem.skipped: lines with skipped set are headings, all others
     * are entries.
     */
    private static final int TYPE_ENTRY = 0;
    private static final int TYPE_HEADING = 1;

    /**
     * Entered only through onItemTapped and left through setBrowse, which keep selectedIds and
     * selectedCount in step with it.
     */
    public boolean batchMode = false;
    /**
     * Always equal to selectedIds.size() after toggleSelection, setBrowse or buildItems. Screens
     * read it instead of the set.
     */
    public int selectedCount = 0;
    /** The kinds shown, by ResultTypeTable index; null shows all. Applied at the next cursor. */
    public boolean[] typeFilter = null;
    /**
     * One element per visible line, headings included. buildItems replaces it wholesale, and
     * moveItem reorders it in place during a drag.
     */
    public ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * Set by the screen. While it is null, a long press on a draggable line selects the line
     * instead of dragging it.
     */
    public ItemTouchHelper touchHelper;
    public ItemListener itemListener;

    private final Context context;
    /**
     * Together with bulkId, this decides the list's shape. Headings appear only when this is false
     * and bulkId < 0; dragging is allowed only when this is true and bulkId < 0.
     */
    private final boolean favoritesOnly;
    private final long bulkId;
    /**
     * Holds row ids rather than positions, so buildItems can restore the selection after a reload.
     * Ids whose rows are gone are dropped there.
     */
    private final HashSet<Integer> selectedIds = new HashSet<>();
    private Cursor cursor;
    /**
     * Snapshot of items taken at drag start. It lets the drop read the rows that were at the start
     * place and the drop place before moveItem shuffled items.
     */
    private ArrayList<HistoryItem> dragItems;
    /**
     * -1 means no drag is in progress.
     */
    private int dragFrom = -1;

    public HistoryAdapter(Context context, Cursor cursor, boolean favoritesOnly, long bulkId) {
        this.context = context;
        this.favoritesOnly = favoritesOnly;
        this.bulkId = bulkId;
        // Builds the lines at once. typeFilter is still null here, so the first list is
        // unfiltered.
        swapCursor(cursor);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Takes a new cursor (the caller notifies); the old one is returned, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        // Every line is rebuilt and row ids are re-read, but nothing is notified. The list shows
        // the change only after the caller calls notifyDataSetChanged.
        buildItems();
        return old;
    }

    /** Leaves batch mode, clearing the selection; refresh redraws the lines. */
    public boolean setBrowse(boolean refresh) {
        if (!batchMode) {
            // Returns false when already browsing, so the caller knows nothing changed.
            return false;
        }
        batchMode = false;
        selectedIds.clear();
        selectedCount = 0;
        for (HistoryItem item : items) {
            item.selected = false;
        }
        if (refresh) {
            notifyDataSetChanged();
        }
        return true;
    }

    /** Selects or unselects the entry at offset, entering batch mode. */
    public void onItemTapped(RecyclerView.ViewHolder viewHolder, int offset) {
        // Headings cannot be selected. Out-of-range offsets, such as -1 from a holder no longer in
        // the list, are ignored.
        if (offset < 0 || offset >= items.size() || items.get(offset).skipped) {
            return;
        }
        boolean entering = !batchMode;
        batchMode = true;
        toggleSelection(offset);
        // Entering batch mode changes every line (checkboxes appear, menus hide), so the whole
        // list is redrawn. Later taps redraw only the toggled line, inside toggleSelection.
        if (entering) {
            notifyDataSetChanged();
        }
        if (itemListener != null) {
            itemListener.onModeChanged(batchMode, selectedCount, items.size());
        }
    }

    /** The row at position as restoreItem takes it back; null for a heading. */
    public Bundle getItemExtras(int position) {
        // moveToEntry leaves the cursor on the row, so the reads below come from that row.
        if (!moveToEntry(position)) {
            return null;
        }
        Bundle extras = new Bundle();
        // The keys follow the cursor's column order: 0 text, 1 display, 2 format, 3 timestamp, 4
        // details, 5 favorite, 6 created, 7 id, 8 name, 9 sorting order.
        extras.putString("text", cursor.getString(0));
        extras.putString("display", cursor.getString(1));
        extras.putString("format", cursor.getString(2));
        extras.putLong("timestamp", cursor.getLong(3));
        extras.putString("details", cursor.getString(4));
        extras.putInt("favorite", cursor.getInt(5));
        extras.putInt("created", cursor.getInt(6));
        extras.putInt("id", cursor.getInt(7));
        extras.putString("name", cursor.getString(8));
        extras.putInt("sorting_order", cursor.getInt(9));
        return extras;
    }

    /** The row id at position, or -1 for a heading. */
    public long getItemIdAt(int position) {
        return moveToEntry(position) ? cursor.getInt(7) : -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).skipped ? TYPE_HEADING : TYPE_ENTRY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADING) {
            return new HeadingHolder(inflater.inflate(R.layout.history_heading, parent, false));
        }
        return new EntryHolder(inflater.inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A swiped line stays as it is until the list reloads without it.
        if (payloads.contains(SWIPED)) {
            return;
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        final HistoryItem item = items.get(position);
        // A recycled holder may still be slid sideways or held at a fixed height after a swipe, so
        // both are reset before reuse.
        holder.itemView.setTranslationX(0);
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.requestLayout();
        }
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(holder, v);
            }
        };
        if (holder instanceof HeadingHolder) {
            HeadingHolder heading = (HeadingHolder) holder;
            heading.title.setText(item.title);
            heading.menu.setVisibility(batchMode ? View.GONE : View.VISIBLE);
            heading.menu.setOnClickListener(menuListener);
            return;
        }
        final EntryHolder entry = (EntryHolder) holder;
        entry.swiped = false;
        // All bindings share one cursor, so it is moved to this line's row each time before
        // reading.
        cursor.moveToPosition(item.cursorPosition);
        // id and favorite are captured here for the click listeners below, so those listeners act
        // on the values the line had when it was bound.
        final int id = cursor.getInt(7);
        final int favorite = cursor.getInt(5);
        String display = cursor.getString(1);
        String name = cursor.getString(8);
        entry.icon.setImageResource(item.icon);
        // A non-empty user name wins. Otherwise the line shows the type label stored by
        // buildItems.
        entry.title.setText(name != null && !name.isEmpty() ? name : item.title);
        // The display text is shown when present; otherwise the raw text from column 0.
        entry.desc.setText(display != null ? display : cursor.getString(0));
        entry.time.setText(context.getString(R.string.result_date_format,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(cursor.getLong(3))),
                cursor.getString(2)));
        // Any positive favorite value selects the first drawable, and 0 selects the second.
        entry.favorite.setImageResource(favorite > 0 ? R.drawable.d_favorites_add : R.drawable.d_favorites);
        entry.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The star does nothing in batch mode.
                if (!batchMode && itemListener != null) {
                    itemListener.onToggle(id, entry.getAdapterPosition(), favorite);
                }
            }
        });
        entry.checkbox.setVisibility(batchMode ? View.VISIBLE : View.GONE);
        entry.checkbox.setChecked(item.selected);
        entry.menu.setVisibility(batchMode ? View.GONE : View.VISIBLE);
        entry.menu.setOnClickListener(menuListener);
        entry.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since lines may have moved since binding. -1
                // means the holder has left the list.
                int position = entry.getAdapterPosition();
                if (position < 0) {
                    return;
                }
                // In batch mode a tap toggles selection. onRowClicked is still called in both
                // modes, so the screen tells them apart by batchMode.
                if (batchMode) {
                    toggleSelection(position);
                }
                if (itemListener != null) {
                    itemListener.onRowClicked(id);
                }
            }
        });
        entry.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = entry.getAdapterPosition();
                // In the reorderable favourites list a long press starts a drag. Anywhere else it
                // selects the line and enters batch mode.
                if (canDrag(position) && touchHelper != null) {
                    touchHelper.startDrag(entry);
                } else {
                    onItemTapped(entry, position);
                }
                return true;
            }
        });
    }

    /**
     * Only entries can be swiped, never headings, and nothing can be swiped in batch mode.
     */
    boolean canSwipe(int position) {
        return !batchMode && position >= 0 && position < items.size() && !items.get(position).skipped;
    }

    /** Only the whole favourites list, unfiltered, is reordered. */
    boolean canDrag(int position) {
        return favoritesOnly && bulkId < 0 && typeFilter == null && canSwipe(position);
    }

    boolean moveItem(int from, int to) {
        // The move is refused when the target is a heading, out of range, or dragging is not
        // allowed. Only items is reordered; the cursor keeps its order, so each item's
        // cursorPosition still points to its own row.
        if (from < 0 || !canDrag(to)) {
            return false;
        }
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        return true;
    }

    void onDragStarted(int position) {
        // A copy is taken, so later moveItem calls leave this snapshot as it was at drag start.
        dragItems = new ArrayList<>(items);
        dragFrom = position;
    }

    /** On the drop of a drag, tells the listener which row took which row's place. */
    void onDragFinished(int position) {
        // A drop is ignored when no drag was started.
        if (dragFrom < 0) {
            return;
        }
        int from = dragFrom;
        ArrayList<HistoryItem> before = dragItems;
        // The drag state is cleared before the checks below, so an abandoned drop never carries
        // over into the next drag.
        dragFrom = -1;
        dragItems = null;
        // Dropping a line back where it started reports nothing.
        if (position < 0 || position == from || itemListener == null || cursor == null) {
            return;
        }
        cursor.moveToPosition(before.get(from).cursorPosition);
        long movedTime = cursor.getLong(3);
        int movedOrder = cursor.getInt(9);
        int movedId = cursor.getInt(7);
        cursor.moveToPosition(before.get(position).cursorPosition);
        itemListener.onDataChanged(position, from, movedTime, movedOrder, cursor.getInt(9), movedId,
                cursor.getLong(3), cursor.getInt(7));
    }

    /** Marks a swiped entry and reports it changed, so HistoryItemAnimator hands it on. */
    void onItemSwiped(RecyclerView.ViewHolder holder) {
        if (holder instanceof EntryHolder) {
            ((EntryHolder) holder).swiped = true;
            // The SWIPED payload keeps the line from being rebound and lets the animator take it
            // over.
            notifyItemChanged(holder.getAdapterPosition(), SWIPED);
        }
    }

    private void showMenu(final RecyclerView.ViewHolder holder, View anchor) {
        final int position = holder.getAdapterPosition();
        if (position < 0 || itemListener == null) {
            return;
        }
        // A heading has no row: its id is -1, its favorite is 0, and its day title stands in for
        // both its display and its name.
        final HistoryItem item = items.get(position);
        final int rowId;
        final int favorite;
        final String display;
        final String name;
        if (item.skipped) {
            rowId = -1;
            favorite = 0;
            display = item.title;
            name = item.title;
        } else {
            cursor.moveToPosition(item.cursorPosition);
            rowId = cursor.getInt(7);
            favorite = cursor.getInt(5);
            display = cursor.getString(1);
            name = cursor.getString(8);
        }
        // The popup's choices depend on whether the line is a heading, whether this is the
        // favourites list, and the row's favorite value.
        final HistoryViewHolder menu = new HistoryViewHolder(context, item.skipped, favoritesOnly, favorite);
        menu.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        menu.setElevation(context.getResources().getDimensionPixelSize(R.dimen.options_pop_elevation));
        menu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        menu.setOutsideTouchable(true);
        menu.setFocusable(true);
        menu.setOnItemClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int actionId) {
                // position is the line's position when the menu opened, captured before the menu
                // was shown.
                itemListener.onItemMenu(holder, menu, view, rowId, position, actionId, favorite, display,
                        name, item.title, item.start, item.end);
            }
        });
        menu.showAsDropDown(anchor);
    }

    private void toggleSelection(int position) {
        HistoryItem item = items.get(position);
        // The cursor must reach the row to read its id. If it cannot, the selection stays
        // unchanged.
        if (item.skipped || cursor == null || !cursor.moveToPosition(item.cursorPosition)) {
            return;
        }
        item.selected = !item.selected;
        if (item.selected) {
            selectedIds.add(cursor.getInt(7));
        } else {
            selectedIds.remove(cursor.getInt(7));
        }
        // The count comes from the set, so the same id is never counted twice.
        selectedCount = selectedIds.size();
        notifyItemChanged(position);
    }

    private boolean moveToEntry(int position) {
        // Returns true only for an entry the cursor could reach, and leaves the cursor on that
        // row.
        return cursor != null && position >= 0 && position < items.size() && !items.get(position).skipped
                && cursor.moveToPosition(items.get(position).cursorPosition);
    }

    /** Lines for the cursor's rows: filtered, headed by day in the plain history, selection kept. */
    private void buildItems() {
        items = new ArrayList<>();
        HashSet<Integer> present = new HashSet<>();
        if (cursor != null) {
            // Day headings appear only in the plain history: not in favourites and not in a bulk
            // list.
            boolean headings = !favoritesOnly && bulkId < 0;
            DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            HistoryItem heading = null;
            // The loop ends when moveToPosition fails past the last row. An empty cursor therefore
            // yields no lines.
            for (int position = 0; cursor.moveToPosition(position); position++) {
                long timestamp = cursor.getLong(3);
                // Each row is parsed again to learn its kind. The created column equal to 1 is
                // passed to indexOf alongside the kind.
                ResultItem resultItem = ResultItemFactory.create(context, new ScanResult(cursor.getString(0),
                        null, BulkResultStore.parseFormat(cursor.getString(2)), null, timestamp));
                int typeIndex = ResultTypeTable.indexOf(resultItem.getType(), cursor.getInt(6) == 1);
                // A kind index beyond the end of the filter counts as unchecked, so that row is
                // hidden.
                if (typeFilter != null && (typeIndex >= typeFilter.length || !typeFilter[typeIndex])) {
                    continue;
                }
                // Rows are expected newest first. A new heading starts only when a row is older
                // than the current day's start. For example, if the current heading starts at
                // midnight of the 5th, a row at 23:00 on the 4th opens a heading for the 4th.
                if (headings && (heading == null || timestamp < heading.start)) {
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(timestamp);
                    day.set(Calendar.HOUR_OF_DAY, 0);
                    day.set(Calendar.MINUTE, 0);
                    day.set(Calendar.SECOND, 0);
                    day.set(Calendar.MILLISECOND, 0);
                    heading = new HistoryItem();
                    heading.skipped = true;
                    // A heading's cursorPosition is the position of the first row it heads.
                    heading.cursorPosition = position;
                    heading.start = day.getTimeInMillis();
                    heading.title = dayFormat.format(day.getTime());
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    // end is one millisecond before the next local midnight, so start to end
                    // covers the whole day inclusively. Calendar's day step also handles days that
                    // are not 24 hours long.
                    heading.end = day.getTimeInMillis() - 1;
                    items.add(heading);
                }
                HistoryItem item = new HistoryItem();
                item.cursorPosition = position;
                item.typeIndex = typeIndex;
                item.icon = resultItem.getIcon();
                item.title = context.getString(resultItem.getTypeLabel());
                int id = cursor.getInt(7);
                // Selection is kept for ids still present, and present collects them for the
                // cleanup below.
                if (selectedIds.contains(id)) {
                    item.selected = true;
                    present.add(id);
                }
                items.add(item);
            }
        }
        // Selected ids whose rows are gone or now filtered out are dropped, then the count is
        // recomputed.
        selectedIds.retainAll(present);
        selectedCount = selectedIds.size();
    }

    static class HeadingHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View menu;

        HeadingHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            menu = view.findViewById(R.id.history_menu_button);
        }
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onItemSwiped, cleared on each bind, and read by
         * HistoryItemAnimator.animateChange.
         */
        boolean swiped;
        final CheckBox checkbox;
        final ImageView icon;
        final TextView title;
        final TextView desc;
        final TextView time;
        final ImageView favorite;
        final View menu;

        EntryHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.checkbox);
            icon = view.findViewById(R.id.history_type_icon);
            title = view.findViewById(R.id.history_type_text_view);
            desc = view.findViewById(R.id.desc);
            time = view.findViewById(R.id.time_text_view);
            favorite = view.findViewById(R.id.favorite_mark);
            menu = view.findViewById(R.id.history_menu_button);
        }
    }
}
