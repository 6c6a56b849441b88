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
 * The options of a history list, a column of icons. A click reports the option's slot, which
 * HistoryFragment.showOptionsMenu reads per mode: batch selection 0 share, 1 share as CSV,
 * 2 send the selection; a batch range 0 clear, 1 share, 2 share as CSV, 4 import; the history
 * and the favourites 0 clear, 1 import, 2 share, 3 share as CSV.
 */
public class HistoryOptionsPopup extends PopupWindow {

    private final IconAdapter adapter;
    private final int[] slots;

    public HistoryOptionsPopup(Context context, boolean recentView, boolean batchMode) {
        super(context);
        int[] icons;
        if (batchMode) {
            icons = new int[]{R.drawable.export_txt, R.drawable.export_csv, R.drawable.ic_share};
            slots = new int[]{0, 1, 2};
        } else if (recentView) {
            icons = new int[]{R.drawable.clearhistory, R.drawable.export_txt, R.drawable.export_csv,
                    R.drawable.history_import};
            slots = new int[]{0, 1, 2, 4};
        } else {
            icons = new int[]{R.drawable.clearhistory, R.drawable.history_import, R.drawable.export_txt,
                    R.drawable.export_csv};
            slots = new int[]{0, 1, 2, 3};
        }
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker_popup, null);
        RecyclerView list = view.findViewById(R.id.icon_preview_rc);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new IconAdapter(icons);
        list.setAdapter(adapter);
        setContentView(view);
    }

    public void setOnItemClickListener(final IconAdapter.OnItemClickListener listener) {
        adapter.setClickListener(new IconAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                listener.onItemClick(view, slots[position]);
            }
        });
    }
}
