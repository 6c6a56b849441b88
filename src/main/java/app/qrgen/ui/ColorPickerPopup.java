/*
 * Shows a popup whose content is an inflated layout holding a vertical RecyclerView, filled by an
 * IconAdapter built from the icon resource ids given to the constructor. The constructor inflates
 * and wires everything at once, so the adapter already exists when a caller attaches a selection
 * listener through setSelectListener.
 */
package app.qrgen.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

/**
 * Popup that lists the given icons in a fixed-size vertical RecyclerView.
 */
public class ColorPickerPopup extends PopupWindow {

    private RecyclerView recyclerView;
    private IconAdapter adapter;
    int[] iconResIds;
    private Context context;

    /**
     * The icon array is kept as given and passed to the adapter.
     */
    public ColorPickerPopup(Context context, int[] iconResIds){
        super(context);
        this.context = context;
        this.iconResIds = iconResIds;
        initView();
    }

    private void initView(){
        View view = LayoutInflater.from(context).inflate(R.layout.color_picker_popup, null);
        recyclerView = view.findViewById(R.id.icon_preview_rc);
        // A fixed size lets the list skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        adapter = new IconAdapter(iconResIds);
        recyclerView.setAdapter(adapter);

        setContentView(view);
    }

    public void setSelectListener(IconAdapter.OnItemClickListener listener){
        adapter.setClickListener(listener);
    }
}
