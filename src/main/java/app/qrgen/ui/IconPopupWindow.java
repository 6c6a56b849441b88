/*
 * A popup window whose content is a vertical list of two icons, the primary and the alternative
 * format, built once in the constructor through an IconAdapter. A tap reaches whatever listener
 * setOnItemClickListener handed on, with position 0 for primary and 1 for alternative.
 */
package app.qrgen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

public class IconPopupWindow extends PopupWindow {
    private Context context;
    private RecyclerView recyclerView;
    private IconAdapter adapter;
    public IconPopupWindow(Context context) {
        super(context);
        this.context = context;
        setupList();
    }
    private void setupList() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_icon_list, null);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.icon_list);
        // The list always holds the same two entries, so its size never changes with the adapter's
        // content.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new IconAdapter(new int[]{R.drawable.ic_format_primary,
                R.drawable.ic_format_alternative});
        recyclerView.setAdapter(adapter);
        setContentView(contentView);
    }

    /**
     * The adapter already exists once the constructor returns, so this can be called at any time
     * afterwards.
     */
    public void setOnItemClickListener(IconAdapter.OnItemClickListener listener) {
        adapter.setClickListener(listener);
    }

}
