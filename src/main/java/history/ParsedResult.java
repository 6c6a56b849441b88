/*
 * Connects ItemTouchHelper to HistoryAdapter. The adapter decides per row whether swipe or drag is
 * allowed, and moves and swipes are forwarded to it. The start and end of each gesture are
 * reported through onDragStarted and onDragFinished. Positions are read from the holder when each
 * event fires, never cached.
 */
package history;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch rules of the history list: an entry is swiped away to either side (HistoryAdapter then
 * has it removed, with undo), and a favourite is dragged up or down to reorder the favourites.
 * Drags start from HistoryAdapter on a long press.
 */
public class ParsedResult extends ItemTouchHelper.Callback {

    private final HistoryAdapter adapter;

    public ParsedResult(HistoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        // A row the adapter refuses gets 0 for that gesture, so it neither swipes nor drags;
        // swipes may go either way, drags only vertically.
        int swipe = adapter.canSwipe(position) ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
        int drag = adapter.canDrag(position) ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(drag, swipe);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Turning this off keeps the helper from starting drags on its own, so the adapter alone
        // decides when a drag begins.
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // moveItem's result tells the helper whether the move was accepted; false leaves the row
        // where it was.
        return adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemSwiped(viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The helper also calls this with the idle state and a null holder when a gesture ends,
        // hence both checks.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            adapter.onDragStarted(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // clearView runs at the end of every gesture, swipes included, so onDragFinished can
        // arrive after a swipe, with NO_POSITION if the row was already removed.
        adapter.onDragFinished(viewHolder.getAdapterPosition());
    }
}
