/*
 * Helpers that resolve a theme colour, set top or bottom padding for insets, and show views or
 * slide them in and out with 200 ms animations.
 */
package common;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Small view helpers shared by the screens.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    public static void applyTopInset(View view, int inset) {
        // Only the top padding changes; the other sides keep their values.
        view.setPadding(view.getPaddingLeft(), inset, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void applyBottomInset(View view, int inset) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), inset);
    }

    public static void show(View view) {
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    /** Shows the view, sliding it up from below. */
    public static void slideIn(View view) {
        show(view);
        // Starts one full height below its place; a view not yet laid out has height 0 and so
        // appears without sliding.
        view.setTranslationY(view.getHeight());
        view.animate().translationY(0).setDuration(200).start();
    }

    /** Slides the view down and hides it. */
    public static void slideOut(final View view) {
        view.animate().translationY(view.getHeight()).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The translation is reset after hiding, so a later show puts the view back in
                // place.
                view.setVisibility(View.GONE);
                view.setTranslationY(0);
            }
        }).start();
    }
}
