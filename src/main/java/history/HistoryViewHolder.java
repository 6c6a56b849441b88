package history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

import app.qrgen.ui.IconAdapter;

/**
 * The menu of one history line, a column of icons whose positions are the action ids that
 * HistoryAdapter.ItemListener.onItemMenu receives. An entry: 0 select, 1 share, 2 share as CSV,
 * 3 share the text, 4 rename, then in the favourites 5 favourite and 6 create, in the history 5
 * create. A day heading: 0 delete the day, 1 share, 2 share as CSV, 3 share the texts.
 */
public class HistoryViewHolder extends PopupWindow {

    private final IconAdapter adapter;

    public HistoryViewHolder(Context context, boolean heading, boolean favoritesOnly, int favorite) {
        super(context);
        int[] icons;
        if (heading) {
            icons = new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.ic_share};
        } else if (favoritesOnly) {
            icons = new int[]{R.drawable.history_select, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.ic_share, R.drawable.ic_rename,
                    favorite > 0 ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp,
                    R.drawable.d_create};
        } else {
            icons = new int[]{R.drawable.history_select, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.ic_share, R.drawable.ic_rename, R.drawable.d_create};
        }
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker_popup, null);
        RecyclerView list = view.findViewById(R.id.icon_preview_rc);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new IconAdapter(icons);
        list.setAdapter(adapter);
        setContentView(view);
    }

    public void setOnItemClickListener(IconAdapter.OnItemClickListener listener) {
        adapter.setClickListener(listener);
    }
}
