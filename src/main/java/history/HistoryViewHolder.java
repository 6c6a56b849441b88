/*
 * Builds the menu popup of one history row from three inputs. The click listener goes to the
 * superclass unchanged, so an icon's position is the action id. Adding, removing or reordering an
 * icon shifts every id after it.
 */
package history;

import android.content.Context;

import com.lizma.scan.R;

import app.qrgen.ui.ColorPickerPopup;
import app.qrgen.ui.IconAdapter;

/**
 * The menu of one history line, a column of icons whose positions are the action ids that
 * HistoryAdapter.ItemListener.onItemMenu receives. An entry: 0 select, 1 share, 2 share as CSV,
 * 3 share the text, 4 rename, then in the favourites 5 favourite and 6 create, in the history 5
 * create. A day heading: 0 delete the day, 1 share, 2 share as CSV, 3 share the texts.
 */
public class HistoryViewHolder extends ColorPickerPopup {

    public HistoryViewHolder(Context context, boolean heading, boolean favoritesOnly, int favorite) {
        super(context, icons(heading, favoritesOnly, favorite));
    }

    /**
     * heading is tested before favoritesOnly, so a heading always gets the four-icon menu;
     * favorite only matters in the favourites list.
     */
    private static int[] icons(boolean heading, boolean favoritesOnly, int favorite) {
        if (heading) {
            return new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.ic_share};
        } else if (favoritesOnly) {
            return new int[]{R.drawable.history_select, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.ic_share, R.drawable.ic_rename,
                    favorite > 0 ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp,
                    R.drawable.d_create};
        }
        return new int[]{R.drawable.history_select, R.drawable.export_txt, R.drawable.export_csv,
                R.drawable.ic_share, R.drawable.ic_rename, R.drawable.d_create};
    }

    public void setOnItemClickListener(IconAdapter.OnItemClickListener listener) {
        // No remapping, unlike HistoryOptionsPopup: the position the popup reports is the action
        // id.
        setSelectListener(listener);
    }
}
