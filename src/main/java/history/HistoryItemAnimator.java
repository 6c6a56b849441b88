/*
 * Changes how DefaultItemAnimator treats lines swiped away. A change for an entry holder marked
 * swiped is queued instead of animated. The queue is emptied when pending animations run, when all
 * animations are ended, or when that one holder's animation is ended. Each queued holder gets
 * dispatchAnimationFinished followed by the listener call with height 0, and isRunning stays true
 * while any holder waits.
 */
package history;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The history list's animator. A line swiped away (HistoryAdapter marks it and reports it
 * changed) is not slid back: its change ends at once, and the listener is told with the height
 * the line is to take until the list reloads (0).
 */
public class HistoryItemAnimator extends DefaultItemAnimator {

    /** Told when a swiped line's change ends. */
    public interface AnimatorListener {
        void onAnimationFinished(RecyclerView.ViewHolder finishedHolder, int height);
    }

    private final AnimatorListener listener;
    private final ArrayList<RecyclerView.ViewHolder> swiped = new ArrayList<>();

    public HistoryItemAnimator(AnimatorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                             @NonNull List<Object> payloads) {
        // Reusing the holder for a SWIPED change makes oldHolder and newHolder the same object in
        // animateChange, which is how the swipe is recognised there.
        return payloads.contains(HistoryAdapter.SWIPED) || super.canReuseUpdatedViewHolder(viewHolder, payloads);
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder,
                                 @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
        if (oldHolder == newHolder && oldHolder instanceof HistoryAdapter.EntryHolder
                && ((HistoryAdapter.EntryHolder) oldHolder).swiped) {
            swiped.add(oldHolder);
            // Returning true makes RecyclerView call runPendingAnimations, which finishes the
            // queued holder.
            return true;
        }
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        runSwiped();
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        // The finish is dispatched only when the holder was still queued, so it happens once even
        // if runSwiped already handled it.
        if (swiped.remove(item)) {
            dispatchAnimationFinished(item);
            listener.onAnimationFinished(item, 0);
        }
        super.endAnimation(item);
    }

    @Override
    public boolean isRunning() {
        return !swiped.isEmpty() || super.isRunning();
    }

    @Override
    public void endAnimations() {
        runSwiped();
        super.endAnimations();
    }

    private void runSwiped() {
        // The queue is copied and cleared first, so holders added while the listener runs wait for
        // the next pass instead of changing this loop.
        ArrayList<RecyclerView.ViewHolder> finished = new ArrayList<>(swiped);
        swiped.clear();
        for (RecyclerView.ViewHolder holder : finished) {
            dispatchAnimationFinished(holder);
            listener.onAnimationFinished(holder, 0);
        }
    }
}
