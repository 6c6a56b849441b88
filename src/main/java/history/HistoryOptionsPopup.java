/*
 * Builds the history list's options popup from two mode flags and turns a clicked icon position
 * into a slot id through a table fixed in the constructor. icons() and the slot table test the
 * flags in the same order, with batch mode first, so they must keep the same length and order. The
 * listener wrapper maps each position through the table before the caller sees it.
 */
package history;

import android.content.Context;
import android.view.View;

import com.lizma.scan.R;

import app.qrgen.ui.ColorPickerPopup;
import app.qrgen.ui.IconAdapter;

/**
 * The options of a history list, a column of icons. A click reports the option's slot, which
 * HistoryFragment.showOptionsMenu reads per mode: batch selection 0 share, 1 share as CSV,
 * 2 send the selection; a batch range 0 clear, 1 share, 2 share as CSV, 4 import; the history
 * and the favourites 0 clear, 1 import, 2 share, 3 share as CSV.
 */
public class HistoryOptionsPopup extends ColorPickerPopup {

    /**
     * Slot id for each icon position, filled once in the constructor: three entries in batch mode,
     * four otherwise; it must line up index for index with icons().
     */
    private final int[] slots;

    public HistoryOptionsPopup(Context context, boolean recentView, boolean batchMode) {
        super(context, icons(recentView, batchMode));
        // Batch mode is tested before recentView, so both flags true give the three batch slots;
        // in a batch range, position 3 becomes slot 4, not 3.
        slots = batchMode ? new int[]{0, 1, 2} : recentView ? new int[]{0, 1, 2, 4} : new int[]{0, 1, 2, 3};
    }

    private static int[] icons(boolean recentView, boolean batchMode) {
        if (batchMode) {
            return new int[]{R.drawable.export_txt, R.drawable.export_csv, R.drawable.ic_share};
        } else if (recentView) {
            return new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.history_import};
        }
        return new int[]{R.drawable.clearhistory, R.drawable.history_import, R.drawable.export_txt,
                R.drawable.export_csv};
    }

    public void setOnItemClickListener(final IconAdapter.OnItemClickListener listener) {
        setSelectListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In a batch range, a tap on the fourth icon (position 3) reaches the caller as
                // slot 4.
                listener.onItemClick(view, slots[position]);
            }
        });
    }
}
