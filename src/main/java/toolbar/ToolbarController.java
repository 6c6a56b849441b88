/*
 * Keeps the toolbar's state in fields (title, back arrow, home, menu, right icon, bulk preference,
 * current screen tag). updateViews, which every setter calls, derives the visibility of the
 * right-hand buttons from those fields. The constructor finds the views and wires the bulk,
 * right-button and options clicks. attach makes the toolbar the action bar and installs a fresh
 * drawer toggle; it can run again with a new activity and re-applies the stored title and back
 * state. The navigation button decides at tap time between stepping back and working the drawer.
 */
package toolbar;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.camera.BarcodeCameraFragment;

import app.camera.CameraCaptureFragment;
import history.HistoryFragment;

/**
 * The main screen's toolbar. The navigation button opens the drawer, or steps back while the
 * back arrow is visible. On the right sit the bulk-scan toggle (camera screens, while the bulk
 * preference is on), the right icon (history screens) and the options button, shown on history
 * screens (usable as setMenuEnabled says, in browse and selection mode alike) and elsewhere while
 * home is enabled.
 */
public class ToolbarController {

    BarcodeCaptureActivity activity;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    View drawer;
    ActionBarDrawerToggle drawerToggle;
    View bulkToggle;
    View rightButton;
    ImageView rightImage;
    TextView rightLabel;
    View optionsButton;

    /**
     * Null until setCurrentTag runs. No tag matches null, so until then only the options button
     * can show, and only while homeEnabled is on.
     */
    String currentTag;
    String title = "";
    boolean backVisible = false;
    boolean homeEnabled = false;
    /**
     * True by default, so the options button starts out usable on history screens.
     */
    boolean menuEnabled = true;
    /**
     * 0 means no icon; the right button then stays hidden even on history screens.
     */
    int rightIcon = 0;
    /**
     * The bulk preference as the toolbar last showed it. The activity compares it with the stored
     * preference whenever a camera screen comes back.
     */
    boolean bulkPreference;

    public ToolbarController(BarcodeCaptureActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        toolbar = activity.findViewById(R.id.toolbar);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawer = activity.findViewById(R.id.navigation_drawer);
        bulkToggle = activity.findViewById(R.id.bulk_toggle);
        rightButton = activity.findViewById(R.id.toolbar_right_icon);
        rightImage = activity.findViewById(R.id.toolbar_right_image);
        rightLabel = activity.findViewById(R.id.toolbar_right_label);
        optionsButton = activity.findViewById(R.id.toolbar_options);
        // Read once here, defaulting to off; later changes arrive through setBulkUi.
        bulkPreference = preferences.getBoolean("g_preferences_bulk_mode", false);

        bulkToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the activity's bulkMode field and mirrors it in the toggle's activated
                // state. The stored preference is not touched.
                ToolbarController.this.activity.bulkMode = !ToolbarController.this.activity.bulkMode;
                bulkToggle.setActivated(ToolbarController.this.activity.bulkMode);
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolbarController.this.activity.onExtraAction(v);
            }
        });
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolbarController.this.activity.showContextMenu(v);
            }
        });
    }

    /**
     * Makes the toolbar the activity's action bar and wires the drawer toggle to it anew, then
     * shows the current state again. Runs again after a theme change.
     */
    public void attach(BarcodeCaptureActivity activity) {
        // Replaced so that every listener, which goes through this.activity, reaches the current
        // activity.
        this.activity = activity;
        activity.setSupportActionBar(toolbar);
        if (drawerToggle != null) {
            // The old toggle is removed first; otherwise every attach would add one more drawer
            // listener.
            drawerLayout.removeDrawerListener(drawerToggle);
        }
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(toolbar.getContext());
        // A progress of 1 draws the full back arrow. This is the indicator shown while the drawer
        // indicator is disabled.
        arrow.setProgress(1f);
        drawerToggle.setHomeAsUpIndicator(arrow);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the icon to the drawer's current open state.
        drawerToggle.syncState();
        // The toggle only draws the icon. The drawer is reached by its view, which sits on the
        // side the layout gave it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow wins. While it shows, the drawer is locked closed anyway.
                if (backVisible) {
                    ToolbarController.this.activity.onBackPressed();
                } else if (drawerLayout.isDrawerOpen(drawer)) {
                    drawerLayout.closeDrawer(drawer);
                } else {
                    drawerLayout.openDrawer(drawer);
                }
            }
        });
        // Re-applies the stored title and back state to the new toggle and toolbar.
        toolbar.setTitle(title);
        setBackVisible(backVisible);
        updateViews();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /** The screen now showing; the bulk toggle and the right icon belong to some screens only. */
    public void setCurrentTag(String tag, BarcodeCaptureActivity activity) {
        this.activity = activity;
        currentTag = tag;
        updateViews();
    }

    public void setTitle(String title) {
        setTitle(title, false);
    }

    /** removeHome also hides the options button. */
    public void setTitle(String title, boolean removeHome) {
        // A null title is kept as an empty string.
        this.title = title != null ? title : "";
        toolbar.setTitle(this.title);
        if (removeHome) {
            setHomeEnabled(false);
        }
    }

    /** Shows the options button on screens other than history. */
    public void setHomeEnabled(boolean enabled) {
        homeEnabled = enabled;
        updateViews();
    }

    /**
     * The navigation button becomes a back arrow, or the drawer's button again. The drawer can't
     * be swiped open while the back arrow shows.
     */
    public void setBackVisible(boolean visible) {
        backVisible = visible;
        if (drawerToggle != null) {
            // The toggle is null before the first attach; the lock mode below still applies.
            drawerToggle.setDrawerIndicatorEnabled(!visible);
        }
        // LOCK_MODE_LOCKED_CLOSED also closes a drawer that is open and blocks swiping.
        drawerLayout.setDrawerLockMode(visible ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /** On history screens the options button is usable only while this is on. */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        updateViews();
    }

    /** The icon of the history screens' right button: the batch delete, or else the filter. */
    public void setRightIcon(int resId) {
        rightIcon = resId;
        rightImage.setImageResource(resId);
        // Any icon other than clearhistory, including 0, gets the filter label.
        rightLabel.setText(resId == R.drawable.clearhistory ? R.string.toolbar_label_delete : R.string.toolbar_label_filter);
        updateViews();
    }

    public boolean getBulkMode() {
        // Returns the preference as the toolbar last showed it, not the activity's current
        // bulkMode.
        return bulkPreference;
    }

    /** The toggle shows while prefOn and marks whether bulk mode is on. */
    public void setBulkUi(boolean prefOn, boolean bulkMode) {
        bulkPreference = prefOn;
        bulkToggle.setActivated(bulkMode);
        updateViews();
    }

    /** Closes an open drawer; true when Back was used for that. */
    public boolean consumeBack() {
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
            return true;
        }
        return false;
    }

    /** Closes the drawer at once, as a result screen opens over it. */
    public void hide() {
        drawerLayout.closeDrawer(drawer, false);
    }

    void updateViews() {
        boolean history = isHistoryTag(currentTag);
        // The bulk toggle needs both the preference and a camera screen.
        bulkToggle.setVisibility(bulkPreference && isCameraTag(currentTag) ? View.VISIBLE : View.GONE);
        rightButton.setVisibility(history && rightIcon != 0 ? View.VISIBLE : View.GONE);
        // For example, on the history tag with menuEnabled false, the options button shows but is
        // disabled at alpha 0.4. On a camera tag with homeEnabled false, it is GONE.
        optionsButton.setVisibility(homeEnabled || history ? View.VISIBLE : View.GONE);
        boolean usable = !history || menuEnabled;
        optionsButton.setEnabled(usable);
        optionsButton.setAlpha(usable ? 1f : 0.4f);
    }

    static boolean isCameraTag(String tag) {
        // equals is called on the constant, so a null tag gives false.
        return BarcodeCameraFragment.TAG.equals(tag) || CameraCaptureFragment.TAG.equals(tag);
    }

    static boolean isHistoryTag(String tag) {
        return HistoryFragment.historyTag.equals(tag) || HistoryFragment.favoritesTag.equals(tag)
                || HistoryFragment.batchTag.equals(tag);
    }
}
