/*
 * Shows a list of drawable ids as icon rows, each with a text label taken from the WORDS table,
 * and reports a tap on an icon to the listener set by setClickListener, together with the row's
 * position. onCreateViewHolder inflates an item_icon row, IconViewHolder finds its image and
 * label, and onBindViewHolder fills them from the id at that position. The id array given to the
 * constructor sets both the row count and the order of the rows.
 */
package app.qrgen.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {

    /**
     * Stays null until setClickListener is called; taps made before that do nothing.
     */
    private OnItemClickListener clickListener;

    /**
     * Drawable ids in display order; the adapter position indexes straight into this array.
     */
    private int[] iconResIds;

    /** The word beside each icon, since the placeholder art says nothing. */
    static final int[][] WORDS = {
            {R.drawable.clearhistory, R.string.toolbar_label_delete},
            {R.drawable.ic_delete, R.string.toolbar_label_delete},
            {R.drawable.export_txt, R.string.button_word_txt},
            {R.drawable.ic_export, R.string.button_word_txt},
            {R.drawable.export_csv, R.string.button_word_csv},
            {R.drawable.ic_export_custom, R.string.button_word_csv},
            {R.drawable.ic_share, R.string.share},
            {R.drawable.d_create, R.string.drawer_entry_create},
            {R.drawable.history_import, R.string.button_word_import},
            {R.drawable.history_select, R.string.button_word_select},
            {R.drawable.ic_rename, R.string.button_word_rename},
            {R.drawable.ic_star_black_24dp, R.string.button_word_favourite},
            {R.drawable.ic_star_border_black_24dp, R.string.button_word_favourite},
            {R.drawable.ic_format_primary, R.string.format_primary},
            {R.drawable.ic_format_alternative, R.string.format_alternative},
            {R.drawable.ic_close, R.string.button_word_close},
    };

    public IconAdapter(int[] iconResIds) {
        this.iconResIds = iconResIds;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, final int position) {
        // The position must lie within iconResIds, since getItemCount reports exactly its length.
        int iconResId = iconResIds[position];
        holder.iconImage.setImageResource(iconResId);
        // Scans every WORDS row and sets the label for each row whose drawable matches; the loop
        // does not stop at a match, so if an id had two rows the later row's word would show.
        for (int[] word : WORDS) {
            if (word[0] == iconResId) {
                holder.iconLabel.setText(word[1]);
            }
        }
        // The listener field is read at tap time, so a listener set after binding still receives
        // the tap.
        holder.iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) clickListener.onItemClick(v, position);
            }
        });
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon,
                parent, false));
    }

    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return iconResIds.length;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {

        ImageView iconImage;
        TextView iconLabel;

        public IconViewHolder(View itemView) {
            super(itemView);
            iconImage = (ImageView) itemView.findViewById(R.id.item_icon);
            iconLabel = (TextView) itemView.findViewById(R.id.item_label);
        }
    }
}
