package app.qrgen.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

/**
 * Fixed list of icon resources; the item count is the array length and never changes.
 */
public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {

    private OnItemClickListener clickListener;

    private int[] iconResIds;

    public IconAdapter(int[] iconResIds) {
        this.iconResIds = iconResIds;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, final int position) {
        int iconResId = iconResIds[position];
        holder.iconImage.setImageResource(iconResId);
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
        return new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon,
                parent, false));
    }

    /**
     * Passing null turns clicks off for rows already bound as well, since they read this field on
     * each click.
     */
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

        public IconViewHolder(View itemView) {
            super(itemView);
            iconImage = (ImageView) itemView.findViewById(R.id.item_icon);
        }
    }
}
