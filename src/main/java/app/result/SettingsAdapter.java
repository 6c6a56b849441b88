/*
 * Shows the settings screen as a list whose rows come from one fixed array of preference keys, and
 * writes each change straight into SharedPreferences. The row keyed g_current_light_theme is a
 * grid of theme swatches backed by ThemeAdapter; every other row shows a title, an optional
 * description and a checkbox. Most boolean rows flip their value on a row tap or a checkbox
 * change. The theme mode, camera, search engine and product search locale rows open single-choice
 * dialogs whose handlers save the pick; all but the locale handler then call refreshItem to redraw
 * the row. The last search engine entry hands off to CustomEngineDialog instead of saving
 * directly.
 */
package app.result;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.RemoteConfigManager;
import com.lizma.scan.R;

import app.result.SettingsFragment.SettingChangeListener;
import app.result.SettingsFragment.ThemeChangeListener;
import app.scan.BarcodeScanController;

import java.util.Arrays;
import java.util.HashMap;

class SettingsAdapter extends
        RecyclerView.Adapter<SettingsAdapter.BaseViewHolder> {

    /**
     * Passed unchanged to each ThemeAdapter created when the theme row is bound.
     */
    private final ThemeChangeListener themeListener;

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by onCreateViewHolder from getItemViewType. onBindViewHolder branches on it: 1 for
         * the theme grid and 0 for a setting row.
         */
        public int viewType = 0;

        public BaseViewHolder(View view) {
            super(view);
        }
    }

    public class ThemeViewHolder extends BaseViewHolder {
        public final View root;
        public final RecyclerView themesList;

        public ThemeViewHolder(View view) {
            super(view);
            root = view;
            themesList = (RecyclerView) root.findViewById(R.id.themes_list);
        }
    }

    public class SettingViewHolder extends BaseViewHolder {
        public final View root;
        public final TextView title,desc,titleBig;
        public final CheckBox checkbox;

        public SettingViewHolder(View view) {
            super(view);
            root = view;
            title = (TextView) root.findViewById(R.id.title);
            desc = (TextView)root.findViewById(R.id.desc);
            checkbox = (CheckBox) root.findViewById(R.id.checkbox);
            titleBig = (TextView)root.findViewById(R.id.titleBig);
        }
    }

    FragmentActivity activity;

    /**
     * Row order is relied on elsewhere: SettingsFragment redraws position 10 as the custom action
     * row and item count minus 2 as the search engine row. defaultValue is read as a Boolean for
     * checkbox rows, as an int index for the theme mode, camera and search engine rows, and as a
     * String domain for the locale row. A descRes of -1 hides the description. The clipboard, URL
     * data and in-app browser defaults are read from RemoteConfigManager when the adapter is
     * created.
     */
    private final SettingItem[] items = new SettingItem[] {
            new SettingItem("g_current_light_theme",
                    R.string.color_scheme,-1,0),
            new SettingItem(
                    "g_preferences_force_theme_preff_mode",
                    R.string.theme,R.string.dark,

                    0
                    ),
            new SettingItem("g_preferences_play_beep",
                    R.string.preferences_play_beep_title,-1,false),
                            new SettingItem("g_preferences_vibrate",
                    R.string.preferences_vibrate_title,-1,false),
                            new SettingItem("g_preferences_copy_to_clipboard",
                    R.string.preferences_copy_to_clipboard_title,-1,    !RemoteConfigManager.getInstance().isShowCopyClipboardButton()),

                            new SettingItem("g_preferences_retrieve_url_data",
                    R.string.preferences_retrieve_uri,R.string.preferences_retrieve_uri_desc,
                    !RemoteConfigManager.getInstance().isUrlInfEnabled()),

                            new SettingItem("g_preferences_bulk_mode",
                    R.string.preferences_bulk_scan,R.string.preferences_bulk_scan_desc,
                    false),

                            new SettingItem("g_preferences_auto_focus",
                    R.string.preferences_auto_focus_title,-1,true),
                            new SettingItem("g_preferences_touch_to_focus",
                                    R.string.preferences_touch_to_focus_title,R.string.preferences_touch_to_focus_summary,
                    true),

                            new SettingItem("g_preferences_remember_duplicates",
                    R.string.keep_duplicates,-1,true),
                            new SettingItem("g_preferences_show_custom_url",
                    R.string.custom_action,R.string.custom_action_explain,
                    false),
            new SettingItem("g_preferences_open_internal_browser",R.string.inapp_browser, -1,RemoteConfigManager.getInstance().isShowInternalBrowser()),

                            new SettingItem("g_preferences_save_to_history",
						R.string.history_explainer,-1				,
										true),
                            new SettingItem("g_preferences_auto_load_link",
                                    R.string.preferences_auto_load_link_title,R.string.preferences_auto_load_link_summary,
                    false),
                            new SettingItem("g_preferences_invert_scan",
                                    R.string.preferences_invert_scan_title,R.string.preferences_invert_scan_summary, false),
                            new SettingItem("g_preferences_preferred_camera", R.string.settings_camera,R.string.settings_camera,0),
                            // Search engine selection
                            new SettingItem("g_preferences_search_engine_selection",
                                    R.string.search_engine,R.string.search_engine ,0),
                            new SettingItem("g_search_locale",
                                    R.string.preferences_product_search_locale, -1,"com")
            };

    /**
     * Passed to each ThemeAdapter; SettingsFragment creates the adapter with false.
     */
    boolean multiSelect = false;

    /**
     * Colour values handed to ThemeAdapter for the swatch grid; SettingsFragment supplies
     * BarcodeScanController.THEMES.
     */
    final int[] themeColors;

    private final SettingChangeListener changeListener;

    SharedPreferences prefs;
    Fragment owner;

    @Override
    public int getItemViewType(int position) {
        // Rows are typed by key, not by position, so the theme grid keeps its layout wherever that
        // item sits in the array.
        return "g_current_light_theme".equals(items[position].key)? 1:0;
    }

    public SettingsAdapter(FragmentActivity activity, Fragment owner, int[] themeColors, SharedPreferences prefs, boolean multiSelect, SettingChangeListener changeListener, ThemeChangeListener themeChangeListener) {
        this.changeListener = changeListener;
        this.multiSelect = multiSelect;
        this.themeListener = themeChangeListener;
        this.activity = activity;
        this.prefs = prefs;
        this.themeColors = themeColors;
        this.owner = owner;
        // Cached once. The last entry is treated throughout as the custom engine.
        searchEngines = activity.getResources().getStringArray(R.array.search_engines);

        // Builds one label per camera id and marks only the first back-facing camera as
        // recommended. With a front camera at id 0 and back cameras at ids 1 and 2, the labels
        // come from settings_camera_number with 1, settings_camera_recommended with 2 and
        // settings_camera_number with 3. The camera preference stores the index into this array.
        cameraNames = new String[Camera.getNumberOfCameras()];
        Camera.CameraInfo cameraInfo=new Camera.CameraInfo();
        boolean foundFirstRearCamera=false;
        for(int i=0;i<cameraNames.length;++i){
            Camera.getCameraInfo(i,cameraInfo);
            cameraNames[i]=activity.getResources().getString(cameraInfo.facing== Camera.CameraInfo.CAMERA_FACING_BACK && foundFirstRearCamera==false? R.string.settings_camera_recommended:R.string.settings_camera_number,i+1);
            if(foundFirstRearCamera==false && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                foundFirstRearCamera=true;
            }
        }
    }
    String[] searchEngines;
    String[] cameraNames;

    /**
     * Called on a checkbox change. Keys whose value is an int chosen in a dialog are skipped, so
     * their stored type is not overwritten with a boolean.
     */
    private void onSettingToggled(int position, CompoundButton buttonView, boolean isChecked) {
        Analytics.getInstance().logEvent("settings","action",items[position].key);
        if (!"g_preferences_search_engine_selection".equals(items[position].key) && !"g_preferences_preferred_camera".equals(items[position].key) &&
                !"g_preferences_search_engine_selection".equals(items[position].key)
        && !"g_preferences_force_theme_preff_mode".equals(items[position].key)) {
            prefs.edit().putBoolean(items[position].key,isChecked).apply();
        }
    }

    /**
     * Only checking the box opens the custom action dialog. Unchecking just leaves the boolean
     * written by onSettingToggled.
     */
    private void onCustomUrlClicked(final int position, final boolean isChecked, final View view) {
        Analytics.getInstance().logEvent("settings","action",items[position].key);
        if(isChecked ){
            EngineDialogs.showDialog(owner);

        }
    }

    /**
     * selected follows the order of the list built in onItemClicked: 0 is light, 1 is dark, and
     * anything else follows the system. The row description reads the same stored index back.
     */
    private void onThemeSelected(int position, DialogInterface dialog, int selected) {
        prefs.edit().putInt("g_preferences_force_theme_preff_mode", selected).apply();

        if(selected==0){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }else if(selected==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        refreshItem(position);
        dialog.dismiss();
    }

    private void onSearchEngineSelected(int position, DialogInterface dialog, int selected) {
        // The custom entry is not saved here. CustomEngineDialog saves the selection on OK, and
        // SettingsFragment redraws the row when that dialog is dismissed.
        if (selected == searchEngines.length - 1) {
            CustomEngineDialog.showIn(owner);
        } else {
            prefs.edit().putInt("g_preferences_search_engine_selection", selected).apply();
            refreshItem(position);
        }
        Analytics.getInstance().logEvent("custom_search",""+selected);
        dialog.dismiss();
    }

    private void onCameraSelected(int position, DialogInterface dialog, int selected) {
        prefs.edit().putInt("g_preferences_preferred_camera", selected).apply();
        refreshItem(position);
        dialog.dismiss();
    }

    /**
     * countryCodes entries carry a leading dot, so ".de" is stored as "de". The Amazon domain is
     * the same code when it appears in country_codes_az, otherwise the getDomainMap value,
     * otherwise "com"; "at", if absent from that list, becomes "de". The eBay domain is the code
     * when it is listed in country_codes_ebay and "com" otherwise.
     */
    private void onLocaleSelected(String[] countryCodes, int position, String[] countryCodesAz, String[] countryCodesEbay, DialogInterface dialog, int localeSelection) {
        String locale = countryCodes[localeSelection].substring(1);
        prefs.edit().putString(items[position].key, locale).apply();
        if (Arrays.asList(countryCodesAz).contains(locale)) {
            prefs.edit().putString("g_search_locale_amazon", locale).apply();
        }else{
            HashMap<String,String> countryRemap=getDomainMap();
            if(countryRemap.containsKey(locale)){
                prefs.edit().putString("g_search_locale_amazon", countryRemap.get(locale)).apply();
            }else {
                prefs.edit().putString("g_search_locale_amazon", "com").apply();
            }
        }

        if (Arrays.asList(countryCodesEbay).contains(locale)) {
            prefs.edit().putString("g_search_locale_ebay", locale).apply();
        } else {
            prefs.edit().putString("g_search_locale_ebay", "com").apply();
        }
        dialog.dismiss();
    }

    /**
     * Handles a tap on a whole setting row. Dialog rows open a single-choice list preselected from
     * the stored value and save only when an entry is picked; Cancel leaves preferences unchanged.
     * Any other row inverts its boolean, starting from the item default when nothing is stored.
     * changeListener is called right after, so for dialog rows it fires before the user has
     * chosen.
     */
    private void onItemClicked(int position, View view) {
        Analytics.getInstance().logEvent("settings","action",items[position].key);

        if ("g_search_locale".equals(items[position].key)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            int selected = 0;
            // The saved code is matched against entries as "." plus the code, ignoring case. An
            // unmatched code leaves the first entry preselected.
            String locale = prefs.getString(items[position].key, (String) items[position].defaultValue);
            String[] countryCodes=activity.getResources().getStringArray(R.array.country_codes);
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase("." + locale)) {
                    selected = i;
                    break;
                }
            }

            final String[] countryCodesAz=activity.getResources().getStringArray(R.array.country_codes_az);
            final String[] countryCodesEbay=activity.getResources().getStringArray(R.array.country_codes_ebay);
            builder.setSingleChoiceItems(R.array.country_codes, selected, (dialog, localeSelection) -> onLocaleSelected(countryCodes, position, countryCodesAz, countryCodesEbay, dialog, localeSelection));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);


            builder.show();
        } else if ("g_preferences_force_theme_preff_mode".equals(items[position].key)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            // 2, the system default, is also the default for the row description, so a fresh
            // install shows that choice.
            int selected =prefs.getInt("g_preferences_force_theme_preff_mode",2);


            builder.setSingleChoiceItems(new String [] {activity.getResources().getString(R.string.light),activity.getResources().getString(R.string.dark),activity.getResources().getString(R.string.system_default)}, selected, (dialog, s) -> onThemeSelected(position, dialog, s));

            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);


            builder.show();
        } else if ("g_preferences_search_engine_selection".equals(items[position].key)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The stored index is used directly as the preselected entry. A custom engine is
            // stored as the last index, and the description shows it as the custom string.
            builder.setSingleChoiceItems(R.array.search_engines, prefs.getInt("g_preferences_search_engine_selection", 0), (dialog, selected) -> onSearchEngineSelected(position, dialog, selected));

            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);



            builder.show();

        }else if ("g_preferences_preferred_camera".equals(items[position].key)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setSingleChoiceItems(cameraNames, prefs.getInt("g_preferences_preferred_camera", 0), (dialog, selected) -> onCameraSelected(position, dialog, selected));
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.button_cancel, null);


            builder.show();

        } else if("g_preferences_show_custom_url".equals(items[position].key)){
            EngineDialogs.showDialog(owner);
        }else{
            // Only rows with a Boolean default reach this branch: the theme grid row has no root
            // click handler, and the int and String rows are handled above.
            boolean newStatus=!prefs.getBoolean(items[position].key,(Boolean)items[position].defaultValue );
            prefs.edit().putBoolean(items[position].key,newStatus).apply();
            refreshItem(position);

        }

        if (changeListener != null) {
            changeListener.onSettingChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    /**
     * Maps a search locale with no Amazon domain of its own to the Amazon domain used instead;
     * only onLocaleSelected looks it up. A new map is built on each call.
     */
    public HashMap<String,String> getDomainMap(){


        HashMap<String,String> map=new HashMap<>();
        map.put("ad","es");
        map.put("si","de");
        map.put("sk","de");
        map.put("al","de");
        map.put("am","de");
        map.put("at","de");
        map.put("ba","co.uk");
        map.put("bg","de");
        map.put("ch","de");
        map.put("cz","de");
        map.put("dk","de");
        map.put("ee","de");
        map.put("fi","de");
        map.put("ge","de");
        map.put("gr","co.uk" );
        map.put("hr","de");
        map.put("hu","de");
        map.put("ie","co.uk");
        map.put("is","co.uk");
        map.put("li","de");
        map.put("lt","de");
        map.put("lu","de");
        map.put("lv","de");
        map.put("md","co.uk");
        map.put("me","co.uk");
        map.put("mk","de");
        map.put("no","de");
        map.put("pl","de");
        map.put("pt","es");
        map.put("ro","co.uk");
        map.put("se","de");
        map.put("rs","co.uk");
        map.put("com.ua","de");

            map.put("com.mt" , "co.uk");

            map.put("com.gi" , "co.uk");

            map.put("com.gi " , "co.uk");

            map.put(".com.ua" , "de");

            map.put(".co.in" , "in");

        return map;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {

        if(holder.viewType==1){
            final ThemeViewHolder h=(ThemeViewHolder)holder;
            final DisplayMetrics displayMetrics=new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            float size= activity.getResources().getDimension(R.dimen.theme_list_element_size);
            float margin=activity.getResources().getDimension(R.dimen.text_margin);
            // Example: a screen 1080 pixels wide with a 24-pixel margin leaves 1032. With
            // 150-pixel swatches, floor(6.88) gives 6 columns, and unless THEMES has exactly 6
            // entries the leftover 132 pixels split into 22 per column, used as each item's bottom
            // offset. A computed count below 6 is raised to 6, which can make the leftover
            // negative; that is clamped to 0.
            final float availableWidth=displayMetrics.widthPixels-((int)(2*margin));
            int columns=Math.max(1,(int)Math.floor(availableWidth/size));
            if(columns<6){
                columns=6;
            }
            float excess=columns==BarcodeScanController.THEMES.length?0:(availableWidth-(size*columns))/columns;
            final float itemSpacing=Math.max(0,excess);

            // A rebound row replaces the spacing of its last bind instead of adding to it.
            if(h.themesList.getItemDecorationCount()>0){
                h.themesList.removeItemDecorationAt(0);
            }
            h.themesList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                    outRect.top=0;

                    outRect.bottom=(int)itemSpacing;

                }
            });

            // A new layout manager and ThemeAdapter are made on every bind, so the column count
            // follows the current width.
            GridLayoutManager layoutManager=new GridLayoutManager(activity,columns);
            h.themesList.setLayoutManager(layoutManager);
            h.themesList.setAdapter(new ThemeAdapter(activity,themeColors,prefs,multiSelect,themeListener));
        }else {
            final SettingViewHolder h = (SettingViewHolder) holder;
            h.title.setText(items[position].titleRes);
            // GONE removes the space of a missing description. Rows with descRes -1 never get
            // description text set.
            h.desc.setVisibility(items[position].descRes == -1 ? View.GONE : View.VISIBLE);
            if(items[position].descRes!=-1) {
                if(!"g_preferences_force_theme_preff_mode".equals(items[position].key)) {
                    if ("g_preferences_search_engine_selection".equals(items[position].key)) {
                        int selection = prefs.getInt("g_preferences_search_engine_selection", 0);
                        // Any stored index at or past the last entry shows the custom engine
                        // string instead of a name; an empty custom string shows an empty line.
                        h.desc.setText(selection >= (searchEngines.length - 1) ? prefs.getString("g_preferences_search_engine_custom_string", "") : searchEngines[selection]);
                    } else if ("g_preferences_preferred_camera".equals(items[position].key)) {
                        int selection = prefs.getInt("g_preferences_preferred_camera", 0);
                        // An index past the cameras found (none on the device, or a restored value) shows no name.
                        h.desc.setText(selection < cameraNames.length ? cameraNames[selection] : "");
                    } else {
                        h.desc.setText(items[position].descRes);
                    }
                }else{
                    int selection = prefs.getInt("g_preferences_force_theme_preff_mode", 2);
                    // Uses the same mapping as onThemeSelected: 0 is light, 1 is dark, and
                    // anything else is system default.
                    int desc=selection==0?R.string.light:selection==1?R.string.dark:R.string.system_default;
                    h.desc.setText(desc);
                }
            }

            //Show full-size text for the country code
            if("g_search_locale".equals(items[position].key)){

                // The locale row shows its title in the larger titleBig view, and the normal title
                // is hidden below.
                h.titleBig.setText(items[position].titleRes);

            }
            //hide the check box for the country code, camera, search engine and theme mode, and for the custom url while none is set
            h.checkbox
                    .setVisibility(!"g_search_locale"
                                            .equals(items[position].key)
                                    && (!"g_preferences_show_custom_url"
                                    .equals(items[position].key) || (!activity
                                    .getResources()
                                    .getString(R.string.http)
                                    .equals(prefs.getString("g_preferences_custom_url_string", "")) && !""
                                    .equals(prefs.getString(
                                            "g_preferences_custom_url_string",
                                            ""))))
                                    && !"g_preferences_preferred_camera"
                                    .equals(items[position].key)
                                    && !"g_preferences_search_engine_selection"
                                    .equals(items[position].key)
                                    && !"g_preferences_force_theme_preff_mode"
                                    .equals(items[position].key) ? View.VISIBLE
                            : View.INVISIBLE);
            // Unlike the checkbox, which stays INVISIBLE and keeps its space, the two title views
            // swap with GONE so only one of them takes room.
            h.titleBig.setVisibility(    "g_search_locale"
                    .equals(items[position].key) ? View.VISIBLE
                    : View.GONE);
            h.title.setVisibility(    "g_search_locale"
                    .equals(items[position].key) ?View.GONE: View.VISIBLE);
            //remove listener to prevent artifacts from recycling
            h.checkbox.setOnClickListener(null);
            h.checkbox.setOnCheckedChangeListener(null);
            if ("g_search_locale".equals(items[position].key)
                    || "g_preferences_preferred_camera"
                    .equals(items[position].key)
                    || "g_preferences_search_engine_selection"
                    .equals(items[position].key)
                    || "g_preferences_force_theme_preff_mode"
                    .equals(items[position].key)) {
                // Dialog-backed rows get no checked listener, and their checkbox state is never
                // set from preferences.
                h.checkbox.setOnCheckedChangeListener(null);
            } else {
                // The checked state is set while no listener is attached, so binding never writes
                // preferences or logs analytics.
                h.checkbox.setChecked(prefs.getBoolean(items[position].key,
                        (Boolean) items[position].defaultValue));
                h.checkbox
                        .setOnCheckedChangeListener((buttonView, isChecked) -> onSettingToggled(position, buttonView, isChecked));

                if ("g_preferences_show_custom_url"
                        .equals(items[position].key)) {
                    // The custom action row also listens for clicks, so a click that checks the
                    // box both saves true through the change listener and opens the dialog.
                    h.checkbox
                            .setOnClickListener(v -> onCustomUrlClicked(position, h.checkbox.isChecked(), v));
                }

            }

            // The captured position is the one at bind time.
            h.root.setOnClickListener(v -> onItemClicked(position, v));
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // viewType 1 inflates the theme grid layout and 0 inflates the setting row layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType==1? R.layout.fragment_prefs_themes : R.layout.fragment_prefs_item, parent, false);

       BaseViewHolder base;
       if(viewType==1){
           base=new ThemeViewHolder(view);

       }else {
           base = new SettingViewHolder(view);
       }
        // Stored so onBindViewHolder can cast to the right holder without calling getItemViewType.
        base.viewType=viewType;
        return base;
    }

    /**
     * Redraws one row by rebinding it, which rereads its value from preferences.
     */
    void refreshItem(int position){
        notifyItemChanged(position);
    }
}
