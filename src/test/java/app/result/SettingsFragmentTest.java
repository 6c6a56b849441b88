/*
 * Drives the barcode activity's settings screen under Robolectric. Each test starts the activity
 * through TestApp, shows the settings fragment and taps rows by adapter position. It then checks
 * both the stored SharedPreferences values and what the scanner, result screen or camera does with
 * them. The helpers share the activity and prefs fields, so open or showSettings must run before
 * row, list or prefs are used. Every tap or choice is followed by TestApp.idle so that posted work
 * runs before the assertions. The dialog helpers always read the latest dialog that Robolectric
 * recorded.
 */
package app.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.lizma.scan.R;
import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.prilano.barcodeapp.ui.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.scan.BarcodeScanController;
import common.PreferencesProvider;
import common.ViewUtils;
import parsed.ParsedResultType;
import scan.ScanFormat;
import scan.ScanResult;

/**
 * The settings screen as the activity opens it: what each row stores, and what the screens that
 * read the stored values do with them. A tall screen keeps every row laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsFragmentTest {
    /**
     * Adapter positions of the rows the tests open by index. CHECKBOX_KEYS holds null at 1 and 10
     * for the theme mode and custom action rows, and at 0 for the theme grid. The array ends at
     * 14, so the camera, engine and locale rows are never reached by the checkbox loop.
     */
    private static final int THEME_MODE = 1, CUSTOM_ACTION = 10, CAMERA = 15, ENGINE = 16, LOCALE = 17;
    /** The checkbox rows' keys by position. */
    private static final String[] CHECKBOX_KEYS = {null, null, "g_preferences_play_beep",
            "g_preferences_vibrate", "g_preferences_copy_to_clipboard", "g_preferences_retrieve_url_data",
            "g_preferences_bulk_mode", "g_preferences_auto_focus", "g_preferences_touch_to_focus",
            "g_preferences_remember_duplicates", null, "g_preferences_open_internal_browser",
            "g_preferences_save_to_history", "g_preferences_auto_load_link", "g_preferences_invert_scan"};

    /**
     * Read when the test instance is built, before any test changes it, so resetNightMode can put
     * back the process-wide default that themeModeRowSetsTheNightMode changes; the static default
     * would otherwise carry into later tests.
     */
    private final int nightMode = AppCompatDelegate.getDefaultNightMode();
    private BarcodeCaptureActivity activity;
    private SharedPreferences prefs;

    @After
    public void resetNightMode() {
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }

    private void open() {
        activity = TestApp.start();
        showSettings();
    }

    private void showSettings() {
        // The store is read through the same provider the app uses, so the keys checked below are
        // the ones the rows write. The idle lets the fragment transaction commit, so fragment()
        // can find it by tag.
        prefs = PreferencesProvider.getPreferences(activity);
        activity.showSettingsFragment(false);
        TestApp.idle();
    }

    private SettingsFragment fragment() {
        // Looked up by tag on every call, so after a theme change rebuilds the screen it returns
        // the new instance, not a stale one.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    private RecyclerView list() {
        return fragment().getView().findViewById(R.id.list);
    }

    private SettingsAdapter.SettingViewHolder row(int position) {
        // Returns null for a position with no attached view holder, so callers that dereference
        // the result fail at once if a row is not laid out.
        return (SettingsAdapter.SettingViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    private RecyclerView themes() {
        // The theme grid is a nested list held by the view holder at position 0.
        return ((SettingsAdapter.ThemeViewHolder) list().findViewHolderForAdapterPosition(0)).themesList;
    }

    private static void tap(View view) {
        // performClick runs the click listener at once; the idle then drains what it posted, such
        // as showing a dialog or swapping a fragment.
        view.performClick();
        TestApp.idle();
    }

    private static ListView choices() {
        // The cast assumes the AppCompat AlertDialog; any other dialog type would throw
        // ClassCastException here.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void choose(int index) {
        // A null view is passed and the index is used as both position and id, which is what the
        // list's item-click listener receives.
        choices().performItemClick(null, index, index);
        TestApp.idle();
    }

    private String[] array(int id) {
        return activity.getResources().getStringArray(id);
    }

    /** Shows a text scan on the result screen, taps the labelled action and returns the URL opened. */
    private String resultAction(String label) {
        // The scanned text "two words" holds a space, so the returned URL shows how each action
        // encodes it: %20 for a search engine, + for the custom action.
        activity.showResult(new ScanResult("two words", null, ScanFormat.QR_CODE), false, 0);
        TestApp.idle();
        // The label TextView sits inside the clickable action, so its parent is tapped. If find
        // returns null, getParent throws a NullPointerException, which fails the test.
        tap((View) find(activity.getWindow().getDecorView(), label).getParent());
        // Reads and consumes the intent the tap started; its data string is the URL the action
        // built.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Depth-first search, in child order, for an R.id.label TextView whose text matches exactly.
     * The first match wins; null means none.
     */
    private static View find(View view, String label) {
        if (view.getId() == R.id.label && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view runs zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The preview surfaces are made as a device makes them, so the camera opens. */
    private static void startSurfaces(View view) {
        if (view instanceof SurfaceView) {
            // Only surfaceCreated is sent, which is enough for the scanner to open a camera here.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callback list is copied first, so a callback that adds or removes callbacks
            // during surfaceCreated cannot disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            startSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void checkboxRowsShowAndStoreTheirStateAndBulkModeReachesTheToolbar() {
        open();
        assertEquals(activity.getString(R.string.preferences_play_beep_title), row(2).title.getText().toString());
        assertEquals(activity.getString(R.string.preferences_bulk_scan_desc), row(6).desc.getText().toString());
        for (int position = 2; position < CHECKBOX_KEYS.length; position++) {
            if (CHECKBOX_KEYS[position] == null) {
                continue;
            }
            // The state is read before each tap because defaults differ per key. The getBoolean
            // fallback is that same state, so a tap that stores nothing reads as unflipped and
            // fails. Example: a row that starts unchecked must read true after the tap.
            boolean before = row(position).checkbox.isChecked();
            assertEquals(View.VISIBLE, row(position).checkbox.getVisibility());
            tap(row(position).itemView);
            // The key is the assertion message, so a failure names the row.
            assertEquals(CHECKBOX_KEYS[position], !before, prefs.getBoolean(CHECKBOX_KEYS[position], before));
            assertEquals(CHECKBOX_KEYS[position], !before, row(position).checkbox.isChecked());
        }
        // The checkbox itself stores too.
        tap(row(2).checkbox);
        assertFalse(prefs.getBoolean("g_preferences_play_beep", true));

        // Bulk mode is now on: back on the scanner the toolbar offers its toggle.
        activity.onBackPressed();
        TestApp.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bulk_toggle).getVisibility());
    }

    @Test
    @Config(qualifiers = "w400dp-h500dp")
    public void scrollingRebindsRowsWithoutStoringAnything() {
        // Values are seeded before open, so rows bind stored states that rebinding might otherwise
        // write back.
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("g_preferences_invert_scan", true).putBoolean("g_preferences_auto_focus", false).commit();
        open();
        Map<String, ?> before = new HashMap<>(prefs.getAll());
        // Twenty steps of 100 pixels down, then twenty up, so holders scroll off, get recycled and
        // are rebound to other positions.
        for (int step = 0; step < 40; step++) {
            list().scrollBy(0, step < 20 ? 100 : -100);
            TestApp.idle();
        }
        // Comparing whole maps catches any key that rebinding added or changed, not just the two
        // seeded ones.
        assertEquals(before, prefs.getAll());
    }

    @Test
    public void themeGridStoresAndAppliesTheThemeAndRebuildsTheScreen() {
        open();
        SettingsFragment before = fragment();
        // The grid holds one cell per entry of BarcodeScanController.THEMES.
        assertEquals(BarcodeScanController.THEMES.length, themes().getAdapter().getItemCount());
        // With nothing stored, the selected theme index is 0, so the first cell starts selected.
        assertTrue(themes().findViewHolderForAdapterPosition(0).itemView.isSelected());
        tap(themes().findViewHolderForAdapterPosition(3).itemView);

        assertEquals(3, prefs.getInt("g_current_light_theme", 0));
        // colorPrimary is read straight from AppThemeLight3, the style for index 3. The activity's
        // theme and the toolbar background must now match it.
        TypedArray values = activity.obtainStyledAttributes(R.style.AppThemeLight3, new int[]{R.attr.colorPrimary});
        int primary = values.getColor(0, 0);
        values.recycle();
        assertEquals(primary, ViewUtils.getThemeColor(activity, R.attr.colorPrimary));
        assertEquals(primary, ((ColorDrawable) activity.getToolbar().getBackground()).getColor());
        // A theme change rebuilds the screen, so the fragment found by tag is a new instance.
        assertNotSame(before, fragment());
        assertTrue(themes().findViewHolderForAdapterPosition(3).itemView.isSelected());

        // Rebuilt where no settings screen is left, the settings screen is made anew.
        activity.onBackPressed();
        TestApp.idle();
        // Called after back has removed settings, so the reload has no settings fragment to
        // replace and must add one to camera_content.
        activity.reloadSettingsScreen();
        TestApp.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.camera_content) instanceof SettingsFragment);
    }

    @Test
    public void themeModeRowSetsTheNightMode() {
        open();
        assertEquals(activity.getString(R.string.system_default), row(THEME_MODE).desc.getText().toString());
        tap(row(THEME_MODE).itemView);
        // The dialog opens on index 2, which matches both the default description and the fallback
        // of 2 read on the next key.
        assertEquals(2, choices().getCheckedItemPosition());
        // Light: the screen already is, so no activity (nor any left by other tests) is recreated.
        choose(0);
        assertEquals(0, prefs.getInt("g_preferences_force_theme_preff_mode", 2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(activity.getString(R.string.light), row(THEME_MODE).desc.getText().toString());
    }

    @Test
    public void searchEngineListSetsTheResultScreensEngine() {
        open();
        tap(row(ENGINE).itemView);
        // The dialog lists one choice per search_engines entry.
        assertEquals(array(R.array.search_engines).length, choices().getCount());
        choose(1);
        assertEquals(1, prefs.getInt("g_preferences_search_engine_selection", 0));
        assertEquals(array(R.array.search_engines)[1], row(ENGINE).desc.getText().toString());
        // The search action appends the scanned text to the chosen engine's URL with the space
        // percent-encoded, so "two words" becomes "two%20words".
        assertEquals(array(R.array.search_engines_urls)[1] + "two%20words",
                resultAction(activity.getString(R.string.result_action_search)));
    }

    @Test
    public void customEngineUrlSelectsTheCustomEngineAndTheHttpDefaultFallsBack() {
        open();
        // The last engine entry is the custom one; choosing it opens a URL dialog instead of
        // storing at once.
        int last = array(R.array.search_engines).length - 1;
        tap(row(ENGINE).itemView);
        choose(last);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText url = dialog.findViewById(R.id.url);
        // The field starts with the http string rather than empty.
        assertEquals(activity.getString(R.string.http), url.getText().toString());
        url.setText("https://find.example/?q={code}");
        tap(dialog.findViewById(R.id.ok));
        assertEquals(last, prefs.getInt("g_preferences_search_engine_selection", 0));
        // For the custom engine, the row's description shows the URL itself instead of an engine
        // name.
        assertEquals("https://find.example/?q={code}", row(ENGINE).desc.getText().toString());

        tap(row(ENGINE).itemView);
        choose(last);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText(activity.getString(R.string.http));
        tap(dialog.findViewById(R.id.ok));
        // The fallback here is -1, so the assertion passes only if index 0 was actually stored,
        // and the row falls back to the first engine's name.
        assertEquals(0, prefs.getInt("g_preferences_search_engine_selection", -1));
        assertEquals(array(R.array.search_engines)[0], row(ENGINE).desc.getText().toString());
    }

    @Test
    public void customActionDialogStoresTheActionAndTheResultScreenOffersIt() {
        open();
        // With no URL stored, the row's checkbox is hidden, so the action cannot be switched on
        // yet.
        assertEquals(View.INVISIBLE, row(CUSTOM_ACTION).checkbox.getVisibility());
        tap(row(CUSTOM_ACTION).itemView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Lookup");
        ((EditText) dialog.findViewById(R.id.url)).setText("https://lookup.example/{code}");
        ViewGroup types = dialog.findViewById(R.id.types);
        // One checkbox per ParsedResultType, in ordinal order, so a checkbox's index is its type's
        // ordinal.
        assertEquals(ParsedResultType.values().length, types.getChildCount());
        ((CheckBox) types.getChildAt(ParsedResultType.URI.ordinal())).setChecked(false);
        tap(dialog.findViewById(R.id.ok));

        assertEquals("Lookup", prefs.getString("g_preferences_custom_url_name", ""));
        assertEquals("https://lookup.example/{code}", prefs.getString("g_preferences_custom_url_string", ""));
        // The checked types are stored as a set of their codes; unticking URI leaves all but one.
        Set<String> codes = prefs.getStringSet("g_preferences_show_custom_url_type", null);
        assertEquals(ParsedResultType.values().length - 1, codes.size());
        assertFalse(codes.contains(ParsedResultType.URI.getCode()));
        assertEquals(View.VISIBLE, row(CUSTOM_ACTION).checkbox.getVisibility());
        // Saving a name and URL makes the checkbox visible but leaves the action off.
        assertFalse(row(CUSTOM_ACTION).checkbox.isChecked());

        // Ticking turns the action on and opens the editor again.
        tap(row(CUSTOM_ACTION).checkbox);
        assertTrue(prefs.getBoolean("g_preferences_show_custom_url", false));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        // The editor is dismissed before the result screen is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The custom URL replaces {code} with the text encoded using + for the space, unlike the
        // search engine's %20.
        assertEquals("https://lookup.example/two+words", resultAction("Lookup"));
    }

    @Test
    public void customActionUntickedStaysClosedAndAnEmptyUrlTurnsItOff() {
        // Seeds an enabled action with a URL, so the row opens with a visible, ticked checkbox.
        PreferencesProvider.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("g_preferences_show_custom_url", true)
                .putString("g_preferences_custom_url_string", "https://old.example/{code}").commit();
        open();
        assertTrue(row(CUSTOM_ACTION).checkbox.isChecked());
        tap(row(CUSTOM_ACTION).checkbox);
        assertFalse(prefs.getBoolean("g_preferences_show_custom_url", true));
        // Unticking stores false and opens no dialog at all, so no dialog has been recorded in
        // this test.
        assertNull(ShadowDialog.getLatestDialog());

        tap(row(CUSTOM_ACTION).checkbox);
        assertTrue(prefs.getBoolean("g_preferences_show_custom_url", false));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url)).setText("");
        tap(dialog.findViewById(R.id.ok));
        assertFalse(prefs.getBoolean("g_preferences_show_custom_url", true));
        assertEquals(View.INVISIBLE, row(CUSTOM_ACTION).checkbox.getVisibility());
    }

    @Test
    public void cameraRowListsTheDeviceCamerasAndTheScannerOpensTheChosenOne() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a front camera under id 1. The list numbers cameras from one, so index 1 reads
        // "number 2" and stores id 1, while index 0 carries the recommended label.
        ShadowCamera.addCameraInfo(1, front);
        open();
        tap(row(CAMERA).itemView);
        assertEquals(activity.getString(R.string.settings_camera_recommended, 1), choices().getAdapter().getItem(0));
        String second = activity.getString(R.string.settings_camera_number, 2);
        assertEquals(second, choices().getAdapter().getItem(1));
        choose(1);
        assertEquals(1, prefs.getInt("g_preferences_preferred_camera", 0));
        assertEquals(second, row(CAMERA).desc.getText().toString());

        activity.onBackPressed();
        TestApp.idle();
        // The scanner opens its camera only once its preview surfaces exist; the last opened id
        // shows the stored choice was used.
        startSurfaces(activity.getWindow().getDecorView());
        TestApp.idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void settingsOpenOnADeviceWithoutCameras() {
        activity = TestApp.start();
        // Camera info is cleared after start-up but before the settings screen is bound, so the
        // camera row binds with no cameras and must show an empty description.
        ShadowCamera.clearCameraInfo();
        showSettings();
        assertEquals("", row(CAMERA).desc.getText().toString());
    }

    @Test
    public void localeStoresTheAmazonAndEbayDomainsItMapsTo() {
        open();
        // The codes carry a leading dot and are in the same order as the dialog's choices, so
        // indexOf gives the index to choose.
        java.util.List<String> codes = Arrays.asList(array(R.array.country_codes));
        tap(row(LOCALE).itemView);
        assertEquals(0, choices().getCheckedItemPosition());
        // No Amazon domain of its own: mapped; an eBay domain of its own.
        choose(codes.indexOf(".at"));
        // The locale is stored without its dot, as "at".
        assertEquals("at", prefs.getString("g_search_locale", ""));
        assertEquals("de", prefs.getString("g_search_locale_amazon", ""));
        assertEquals("at", prefs.getString("g_search_locale_ebay", ""));

        // An Amazon domain of its own; no eBay domain: com.
        tap(row(LOCALE).itemView);
        // Reopening the dialog checks the stored choice.
        assertEquals(codes.indexOf(".at"), choices().getCheckedItemPosition());
        choose(codes.indexOf(".ae"));
        assertEquals("ae", prefs.getString("g_search_locale_amazon", ""));
        assertEquals("com", prefs.getString("g_search_locale_ebay", ""));
    }
}
