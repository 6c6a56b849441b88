/*
 * Runs the main screen's frame around the content area: the navigation drawer, the bottom bar, the
 * camera controls and the rating prompts. initViews finds and stores the views once, and every
 * other method uses them, so it must run first. initListeners then wires drawer and bar taps to
 * openEntry, which marks the entry and asks the activity for the matching screen. The selection
 * field is shared state: select writes it and repaints both menus, and selectCurrentScreen works
 * it out again from the tag of the fragment in camera_content. Rating prompts are counted in
 * preferences: refreshRate adds a left result, showRateDialog checks the counts and applyLayout
 * records the outcome.
 */
package screen;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.RemoteConfigManager;

import app.qrgen.ui.QrResultFragment;
import app.result.Analytics;
import app.result.SettingsFragment;
import common.PreferencesProvider;
import common.ViewUtils;
import fragments.BaseFragment;
import fragments.ValueCallback;
import history.HistoryFragment;
import qr.create.CreateOptionFragment;
import rating.RateDialogFragment;

/**
 * The main screen around the fragments: the navigation drawer, the bottom bar, the camera
 * controls (torch and switch camera) and the rating prompts.
 */
public class MainUiController {

    /**
     * The entry constants are also indexes into DRAWER_IDS. openEntry and select assume drawer
     * entry i is ENTRY i, so reordering either one breaks the match.
     */
    public static final int ENTRY_SCAN = 0;
    public static final int ENTRY_SCAN_IMAGE = 1;
    public static final int ENTRY_HISTORY = 2;
    public static final int ENTRY_FAVORITES = 3;
    public static final int ENTRY_CREATE = 4;
    public static final int ENTRY_MY_QR = 5;
    public static final int ENTRY_SETTINGS = 6;

    /** Drawer entries, in the order of the ENTRY_ constants. */
    static final int[] DRAWER_IDS = new int[]{
            R.id.nav_scan, R.id.nav_scan_image, R.id.nav_history, R.id.nav_favorites,
            R.id.nav_create, R.id.nav_my_qr, R.id.nav_settings};
    /**
     * The bottom bar holds four of the seven entries. BAR_ENTRIES maps bar position i to its
     * entry; for example, position 2 (bar_create) maps to ENTRY_CREATE, which is 4.
     */
    static final int[] BAR_IDS = new int[]{R.id.bar_scan, R.id.bar_history, R.id.bar_create, R.id.bar_settings};
    static final int[] BAR_ENTRIES = new int[]{ENTRY_SCAN, ENTRY_HISTORY, ENTRY_CREATE, ENTRY_SETTINGS};

    /**
     * The tag used to find a rating dialog that is already showing, both in showRateDialog and in
     * dismissDialogs.
     */
    static final String RATE_TAG = "rateee_dialog";

    BarcodeCaptureActivity activity;
    DrawerLayout drawerLayout;
    View drawer;
    View bottomBar;
    View cameraControls;
    View torchButton;
    /** The container a result screen handed over; nothing is shown in it. */
    ViewGroup resultGroup;
    /**
     * selectCurrentScreen reads the previous value to keep My QR marked while the shared QR screen
     * shows.
     */
    int selection = ENTRY_SCAN;
    /**
     * The colours for unselected entries. They are copied from the scan entry so markEntry can
     * restore an entry after painting it with the accent.
     */
    ColorStateList entryColors;

    /**
     * rtl puts the drawer on the right. Without consent the toolbar stays hidden until
     * showToolbar, since the consent popup may come first.
     */
    public void initViews(BarcodeCaptureActivity activity, boolean rtl, boolean consent) {
        this.activity = activity;
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawer = activity.findViewById(R.id.navigation_drawer);
        bottomBar = activity.findViewById(R.id.bottom_bar);
        cameraControls = activity.findViewById(R.id.camera_controls);
        torchButton = activity.findViewById(R.id.torch_button);
        // This is read before the first select call, because markEntry needs it for every
        // unselected entry.
        entryColors = ((TextView) activity.findViewById(R.id.nav_scan)).getTextColors();

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawer.getLayoutParams();
        // The toolbar's navigation listener opens the drawer by its view, so it follows whichever
        // side is set here.
        params.gravity = rtl ? Gravity.RIGHT : Gravity.LEFT;
        drawer.setLayoutParams(params);

        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null && !consent) {
            toolbar.setVisibility(View.INVISIBLE);
        }
        tintArrow(activity);
        // Paints the current selection: Scan on a fresh controller, or whatever an earlier select
        // stored.
        select(selection);
    }

    public void initListeners(final BarcodeCaptureActivity activity) {
        for (int i = 0; i < DRAWER_IDS.length; i++) {
            // The index is copied into a final local so each listener captures its own entry. A
            // drawer position is the entry number itself.
            final int entry = i;
            activity.findViewById(DRAWER_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEntry(activity, entry);
                }
            });
        }
        for (int i = 0; i < BAR_IDS.length; i++) {
            // Bar listeners go through BAR_ENTRIES, so bar_history opens ENTRY_HISTORY (2) and not
            // entry 1.
            final int entry = BAR_ENTRIES[i];
            activity.findViewById(BAR_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEntry(activity, entry);
                }
            });
        }
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.toggleTorch(new ValueCallback<Boolean>() {
                    @Override
                    public void onValue(Boolean on) {
                        // The torch state arrives through the callback. A null or false value
                        // leaves the button unactivated.
                        torchButton.setActivated(on != null && on);
                    }
                });
            }
        });
        activity.findViewById(R.id.switch_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchCamera();
            }
        });
    }

    /** Closes the drawer and opens the entry's screen. */
    void openEntry(BarcodeCaptureActivity activity, int entry) {
        drawerLayout.closeDrawer(drawer);
        // The entry is marked before the screen is requested, for taps from both the drawer and
        // the bar.
        select(entry);
        switch (entry) {
            case ENTRY_SCAN:
                // resetCamera leaves a camera screen that is showing alone; without the
                // permission, showCamera asks for it first.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    activity.resetCamera();
                } else {
                    activity.showCamera();
                }
                break;
            case ENTRY_SCAN_IMAGE:
                // Scan image has no screen of its own. selectCurrentScreen never returns this
                // entry, so the next resume or resetDrawer marks the entry of the screen that is
                // actually showing.
                activity.scanController.pickFromGallery();
                break;
            case ENTRY_HISTORY:
                activity.showHistoryFragment(-1, -1, -1, false);
                break;
            case ENTRY_FAVORITES:
                // Favorites differs from History only in the final true passed to
                // showHistoryFragment.
                activity.showHistoryFragment(-1, -1, -1, true);
                break;
            case ENTRY_CREATE:
                // Create and My QR share showCreateOptions; the boolean chooses My QR.
                activity.showCreateOptions(false);
                break;
            case ENTRY_MY_QR:
                activity.showCreateOptions(true);
                break;
            case ENTRY_SETTINGS:
                activity.showSettingsFragment(false);
                break;
            default:
                break;
        }
    }

    /** Marks the entry in the drawer and in the bottom bar. */
    void select(int entry) {
        // Stored before repainting, so later selectCurrentScreen calls see the new value.
        selection = entry;
        // The accent is read on every call, so a theme change shows on the next select.
        int accent = ViewUtils.getThemeColor(activity, R.attr.colorAccent);
        for (int i = 0; i < DRAWER_IDS.length; i++) {
            // Every id in both arrays must be a TextView in the layout, or the cast throws.
            markEntry((TextView) activity.findViewById(DRAWER_IDS[i]), i == entry, accent);
        }
        for (int i = 0; i < BAR_IDS.length; i++) {
            markEntry((TextView) activity.findViewById(BAR_IDS[i]), BAR_ENTRIES[i] == entry, accent);
        }
    }

    void markEntry(TextView view, boolean selected, int accent) {
        // The activated state serves any state-based drawable on the entry. The text colour is set
        // separately: the accent for the selected entry, entryColors for the rest.
        view.setActivated(selected);
        if (selected) {
            view.setTextColor(accent);
        } else {
            view.setTextColor(entryColors);
        }
    }

    /** Selects the entry of the screen in the content area. */
    void selectCurrentScreen() {
        // Only the fragment in camera_content decides the entry. Anything added to other
        // containers does not change the selection.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.camera_content);
        String tag = fragment != null ? fragment.getTag() : null;
        // A tag not listed below, including null when the container is empty, marks Scan.
        int entry = ENTRY_SCAN;
        if (HistoryFragment.favoritesTag.equals(tag)) {
            entry = ENTRY_FAVORITES;
        } else if (HistoryFragment.historyTag.equals(tag) || HistoryFragment.batchTag.equals(tag)) {
            entry = ENTRY_HISTORY;
        } else if (CreateOptionFragment.CREATE_TAG.equals(tag)) {
            entry = ENTRY_CREATE;
        } else if (QrResultFragment.FRAGMENT_TAG.equals(tag)) {
            // My QR and Create both show the QR screen.
            entry = selection == ENTRY_MY_QR ? ENTRY_MY_QR : ENTRY_CREATE;
        } else if (SettingsFragment.TAG.equals(tag)) {
            entry = ENTRY_SETTINGS;
        }
        select(entry);
    }

    /** What the camera controls cover of a camera screen's foot; other screens lie clear of them. */
    public int getCameraControlsHeight() {
        // Non-camera screens report 0, so nothing is reserved for the controls.
        if (!isCameraShowing()) {
            return 0;
        }
        if (cameraControls.getHeight() == 0) {
            // Before their first layout the controls are measured as they will be laid out.
            cameraControls.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            return cameraControls.getMeasuredHeight();
        }
        return cameraControls.getHeight();
    }

    boolean isCameraShowing() {
        // Camera screens are recognised by class, not by tag: any BaseFragment in camera_content
        // counts.
        return activity.getSupportFragmentManager().findFragmentById(R.id.camera_content) instanceof BaseFragment;
    }

    void tintArrow(BarcodeCaptureActivity activity) {
        // Tints the batch arrow with the theme accent. refresh calls this again, so a theme change
        // repaints it.
        ImageViewCompat.setImageTintList((ImageView) activity.findViewById(R.id.batch_color_arrow),
                ColorStateList.valueOf(ViewUtils.getThemeColor(activity, R.attr.colorAccent)));
    }

    public void showToolbar(boolean show) {
        Toolbar toolbar = activity.getToolbar();
        if (toolbar != null) {
            // INVISIBLE keeps the toolbar's space, so the content does not shift when it appears.
            toolbar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Shows the rating dialog when has_rated_1 is not stored and RemoteConfigManager allows it:
     * after rate_count left results, then again after rate_frequency more, at most rate_limit
     * times. Returns whether it is shown.
     */
    public boolean showRateDialog(BarcodeCaptureActivity activity, int type) {
        SharedPreferences preferences = PreferencesProvider.getPreferences(activity);
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        // Returns before any counter changes when: a rating is already stored, remote config
        // forbids rating, the fragment state is saved (showing a dialog then would fail), or a
        // dialog with RATE_TAG is already present.
        if (preferences.getBoolean("has_rated_1", false) || !config.canRate()
                || activity.getSupportFragmentManager().isStateSaved()
                || activity.getSupportFragmentManager().findFragmentByTag(RATE_TAG) != null) {
            return false;
        }
        int results = preferences.getInt("rate_results", 0);
        int shown = preferences.getInt("rate_shown", 0);
        // -1 means never shown; the frequency gap is then not checked.
        int shownAt = preferences.getInt("rate_shown_at", -1);
        // With rate_count 3, rate_frequency 5 and rate_limit 2: at results 3 the dialog shows and
        // stores shown 1 at 3. Results 4 to 7 are refused, because 7 - 3 = 4 < 5. At results 8 it
        // shows again, storing shown 2 at 8. After that, shown 2 >= limit 2 refuses every later
        // call.
        if (results < config.getRateCount() || shown >= config.getRateLimit()
                || (shownAt >= 0 && results - shownAt < config.getRateFrequency())) {
            return false;
        }
        // Written with apply, but the preferences object already holds the new values for the next
        // check.
        preferences.edit().putInt("rate_shown", shown + 1).putInt("rate_shown_at", results).apply();
        Analytics.getInstance().logEvent("rate_show", "type", String.valueOf(type));
        RateDialogFragment.showRateDialog(activity, activity.getString(R.string.app_name), type);
        return true;
    }

    /** Counts a result screen left without a rating prompt. */
    public void refreshRate(BarcodeCaptureActivity activity) {
        SharedPreferences preferences = PreferencesProvider.getPreferences(activity);
        // rate_results only ever grows; showRateDialog measures the gap from rate_shown_at against
        // it.
        preferences.edit().putInt("rate_results", preferences.getInt("rate_results", 0) + 1).apply();
    }

    /**
     * The rating dialog closed: a given rating is stored as has_rated_1, and the toolbar shows.
     * A cancelled dialog stores nothing.
     */
    public void applyLayout(BarcodeCaptureActivity activity, boolean rated, float rating, int type) {
        // A cancelled dialog is logged with the word cancelled in place of a rating.
        Analytics.getInstance().logEvent("rate_result", "type", String.valueOf(type),
                "rating", rated ? String.valueOf(rating) : "cancelled");
        if (rated) {
            PreferencesProvider.getPreferences(activity).edit().putBoolean("has_rated_1", true).apply();
        }
        // Runs for a rated and a cancelled dialog alike.
        showToolbar(true);
    }

    /** The bottom bar. */
    public void setFabVisible(boolean visible) {
        // GONE, not INVISIBLE, so the content takes back the bar's space.
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Another screen than the camera shows: the drawer closes and marks that screen. */
    public void resetDrawer() {
        drawerLayout.closeDrawer(drawer);
        selectCurrentScreen();
    }

    /** The camera controls go, and with the camera the torch. */
    public void clearState() {
        cameraControls.setVisibility(View.GONE);
        // Only the button's activated look is reset here; the torch itself is not switched.
        torchButton.setActivated(false);
    }

    /** The container of a result screen is let go. */
    public void hideResultViews() {
        if (resultGroup != null) {
            // Hidden and then forgotten, so a second call does nothing.
            resultGroup.setVisibility(View.GONE);
            resultGroup = null;
        }
    }

    /** The camera screen shows: its controls and the scan entry. */
    public void showDefaultViews() {
        cameraControls.setVisibility(View.VISIBLE);
        select(ENTRY_SCAN);
    }

    public void attachGroup(ViewGroup group) {
        resultGroup = group;
    }

    /** Nothing is put into the result's container, so it takes no room. */
    public void setupGroup(ViewGroup group) {
        if (group != null) {
            // The group is emptied and hidden but not stored; attachGroup is what keeps a
            // reference.
            group.removeAllViews();
            group.setVisibility(View.GONE);
        }
    }

    public void clearOverlay() {
        // Drops the reference without hiding the group, unlike hideResultViews.
        resultGroup = null;
    }

    /** The camera controls come back when the camera is the screen in front. */
    public void showOverlay(BarcodeCaptureActivity activity) {
        if (isCameraShowing()) {
            cameraControls.setVisibility(View.VISIBLE);
        }
    }

    /** Closes the drawer and a rating dialog that is still up. */
    public void dismissDialogs() {
        drawerLayout.closeDrawer(drawer);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(RATE_TAG);
        // The instanceof check also covers a null lookup. While state is saved, dismiss is skipped
        // and the dialog stays.
        if (dialog instanceof DialogFragment && !activity.getSupportFragmentManager().isStateSaved()) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    public int getDrawerSelection() {
        return selection;
    }

    public void resume() {
        // Re-marks the entry from the screen that is in front.
        selectCurrentScreen();
    }

    /** The camera stops while paused, and its torch goes out. */
    public void pause() {
        // Only the button's activated look is reset.
        torchButton.setActivated(false);
    }

    public void onResumeUi(BarcodeCaptureActivity activity) {
        refresh(activity);
    }

    /** Brings the views in line with the theme and the screen in front. */
    public void refresh(BarcodeCaptureActivity activity) {
        tintArrow(activity);
        selectCurrentScreen();
        // The controls follow whichever screen is in front: VISIBLE for a camera fragment, GONE
        // otherwise.
        cameraControls.setVisibility(isCameraShowing() ? View.VISIBLE : View.GONE);
    }

    /** Lets the result views go; the activity stays, since its fragments still report as it is destroyed. */
    public void release() {
        // Only the result group reference is dropped.
        resultGroup = null;
    }
}
