package app.qrgen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

/**
 * Popup listing the primary and alternative format icons; clicks report position 0 or 1 to the
 * listener.
 */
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
        View contentView = LayoutInflater.from(context).inflate(LayoutRes.popupIconList, null);
        recyclerView = (RecyclerView) contentView.findViewById(IdRes.iconList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new IconAdapter(new int[]{DrawableRes.icFormatPrimary,
                DrawableRes.icFormatAlternative});
        recyclerView.setAdapter(adapter);
        setContentView(contentView);
    }

    /**
     * The adapter is built in the constructor, so this may be called any time after construction.
     */
    public void setOnItemClickListener(IconAdapter.OnItemClickListener listener) {
        adapter.setClickListener(listener);
    }

}
