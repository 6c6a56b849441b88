/*
 * Hosts the settings list and links it to the surrounding activity. onCreateView builds a
 * SettingsAdapter over the shared preferences, with a theme callback that saves the chosen theme,
 * applies it to the activity and asks BarcodeCaptureActivity to reload the screen. The optional
 * CameraHost is captured in onAttach and cleared in onDetach; it supplies the top inset and is
 * told about view creation, view removal and resumes. refresh and onDismissed redraw the custom
 * action row and the search engine row.
 */
package app.result;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilano.barcodeapp.ui.BarcodeCaptureActivity;
import com.lizma.scan.R;

import app.scan.BarcodeScanController;
import common.CameraHost;
import common.PreferencesProvider;
import common.ViewUtils;

public final class SettingsFragment extends Fragment implements
        CustomEngineDialog.DismissListener ,EngineDialogs.Refreshable{
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private CameraHost host;
    SettingsAdapter adapter;
    SharedPreferences prefs;



    public SettingsFragment() {
        // Required empty public constructor
    }

    public  interface SettingChangeListener{
        void onSettingChanged(int position);
    }

    public interface ThemeChangeListener{
        void onThemeChanged(ThemeAdapter adapter, int selectedTheme,int theme);
    }

    @Override
    public void refresh() {
        // Position 10 is the custom action row in SettingsAdapter's item order; adding or moving
        // items shifts it.
        adapter.notifyItemChanged(10);//custom URL item type
    }

    @Override
    public void onDismissed() {
        // With 18 items this is position 16, the search engine row, whose description shows the
        // custom engine string.
        adapter.notifyItemChanged(adapter.getItemCount()-2);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraHost) {
            host=(CameraHost)context;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_prefs, container,
                false);
        // Without a host the inset is 0.
        ViewUtils.applyTopInset(result,host!=null?host.getTopInset():0);

        RecyclerView settingsRecycler = (RecyclerView) result
                .findViewById(R.id.list);
        final Context context=settingsRecycler.getContext();
        settingsRecycler.setLayoutManager(new LinearLayoutManager(context));
         prefs = PreferencesProvider.getPreferences(this.getActivity());
        // adapter is assigned here, and refresh and onDismissed both dereference it, so they need
        // the view to have been created.
        settingsRecycler.setAdapter(adapter = new SettingsAdapter(getActivity(), SettingsFragment.this, BarcodeScanController.THEMES
                , prefs, false, new SettingChangeListener() {
            @Override
            public void onSettingChanged(int position) {
            }
        }, new ThemeChangeListener() {
            @Override
            public void onThemeChanged(ThemeAdapter adapter, int selectedTheme,int theme) {
                // selectedTheme is stored as the theme grid index, while theme is the style
                // resource applied to the activity.
                prefs.edit().putInt("g_current_light_theme",selectedTheme).apply();
                adapter.notifyDataSetChanged();
                if(getActivity()!=null){
                    // The activity must be a BarcodeCaptureActivity, or the cast on the next line
                    // throws.
                    getActivity().setTheme(theme);
                    ((BarcodeCaptureActivity)getActivity()).reloadSettingsScreen();
                }
            }
        }));

        if(host!=null){
            host.onViewCreated(result,null,TAG);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        if(host!=null){
            host.onViewRemoved(null,TAG);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later lifecycle calls skip host notifications after detaching.
        host=null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(host!=null){
            host.onFragmentChanged(this,true,TAG);
        }
    }
}
