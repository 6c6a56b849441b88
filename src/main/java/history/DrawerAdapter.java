/*
 * Shows a checklist of result kinds for filtering the history. Each line shows the icon and label
 * of one ResultTypeTable entry, with a checkbox taken from the public checked array at the same
 * index. toggle flips one flag and redraws, and callers read checked directly to learn the choice.
 */
package history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lizma.scan.R;

/**
 * The type filter drawer of the history: one checkable line per ResultTypeTable entry. checked
 * holds the choice, in the table's order.
 */
public class DrawerAdapter extends BaseAdapter {

    /**
     * Sized once from the table, so it assumes the table's length does not change later. All flags
     * start false, meaning nothing is chosen.
     */
    public final boolean[] checked = new boolean[ResultTypeTable.entries.length];
    private final Context context;

    public DrawerAdapter(Context context) {
        this.context = context;
    }

    /**
     * position must lie within the table, or the array access throws before any redraw happens.
     */
    public void toggle(int position) {
        checked[position] = !checked[position];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ResultTypeTable.entries.length;
    }

    @Override
    public Object getItem(int position) {
        return ResultTypeTable.entries[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled line is reused when one is given. Every field is set below, so nothing from
        // its earlier position carries over.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.history_drawer_item, parent, false);
        ResultTypeTable.Entry entry = ResultTypeTable.entries[position];
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(entry.icon);
        ((TextView) view.findViewById(R.id.title)).setText(entry.label);
        ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(checked[position]);
        return view;
    }
}
