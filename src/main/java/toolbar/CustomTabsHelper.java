/*
 * Creates the ToolbarController, makes it the activity's action bar and paints its background with
 * the theme's colorPrimary. bind alone repaints an existing controller, for example after a theme
 * change.
 */
package toolbar;

import android.content.SharedPreferences;

import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;

import common.ViewUtils;

/**
 * Builds the main screen's toolbar and gives it the colours of the activity's current theme.
 */
public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    public static ToolbarController create(BarcodeCaptureActivity activity, SharedPreferences preferences) {
        ToolbarController toolbarController = new ToolbarController(activity, preferences);
        toolbarController.attach(activity);
        bind(toolbarController, activity);
        return toolbarController;
    }

    /** Colours the toolbar with the theme's primary colour; called again after a theme change. */
    public static void bind(ToolbarController toolbarController, BarcodeCaptureActivity activity) {
        // A null controller is ignored, so a caller may bind before one exists.
        if (toolbarController != null) {
            toolbarController.getToolbar().setBackgroundColor(ViewUtils.getThemeColor(activity, R.attr.colorPrimary));
        }
    }
}
