/*
 * Turns an array of theme style resources into a grid of round colour swatches, each filled with
 * that theme's colorPrimary. Which swatch is selected comes only from the stored integer
 * "g_current_light_theme", read on every bind as an index into themes. The adapter never writes
 * that key. The listener has to store the new index and have the adapter rebind, or the ring will
 * not move.
 */
package app.result;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;

import app.result.SettingsFragment.ThemeChangeListener;

/**
 * The colour scheme grid: one swatch in each theme's primary colour, the stored one
 * ("g_current_light_theme") ringed. A tap hands the index and the theme to the listener.
 */
class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.SwatchHolder> {

    static class SwatchHolder extends RecyclerView.ViewHolder {
        final View swatch;

        SwatchHolder(FrameLayout view, View swatch) {
            super(view);
            this.swatch = swatch;
        }
    }

    private final Context context;
    private final int[] themes;
    private final SharedPreferences prefs;
    private final ThemeChangeListener listener;

    ThemeAdapter(Context context, int[] themes, SharedPreferences prefs, boolean multiSelect, ThemeChangeListener listener) {
        this.context = context;
        this.themes = themes;
        this.prefs = prefs;
        this.listener = listener;
    }

    @Override
    public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each cell is as tall as the theme_list_element_size dimension and as wide as its column.
        int size = (int) context.getResources().getDimension(R.dimen.theme_list_element_size);
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        View swatch = new View(parent.getContext());
        // One eighth of the cell is left on every side. A 96 px cell gives an inset of 12 and a 72
        // px swatch, centred.
        int inset = size / 8;
        cell.addView(swatch, new FrameLayout.LayoutParams(size - 2 * inset, size - 2 * inset, Gravity.CENTER));
        return new SwatchHolder(cell, swatch);
    }

    @Override
    public void onBindViewHolder(SwatchHolder holder, final int position) {
        // The stored value is compared with the adapter position, so it stays valid only while the
        // themes array keeps its order.
        boolean selected = prefs.getInt("g_current_light_theme", 0) == position;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(primaryColor(themes[position]));
        if (selected) {
            // A 3 dp black ring marks the selected theme. An unselected swatch gets a new drawable
            // with no stroke, so a recycled holder never keeps an old ring.
            circle.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics()), Color.BLACK);
        }
        holder.swatch.setBackground(circle);
        holder.itemView.setSelected(selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The adapter itself is passed along so the listener can refresh it. position
                    // is the one captured at bind time.
                    listener.onThemeChanged(ThemeAdapter.this, position, themes[position]);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return themes.length;
    }

    private int primaryColor(int theme) {
        // Reads colorPrimary as the given theme style defines it. A theme without it gives gray.
        // The TypedArray is recycled in finally, even if getColor throws.
        TypedArray values = context.obtainStyledAttributes(theme, new int[]{R.attr.colorPrimary});
        try {
            return values.getColor(0, Color.GRAY);
        } finally {
            values.recycle();
        }
    }
}
