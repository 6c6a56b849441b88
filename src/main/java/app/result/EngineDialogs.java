/*
 * Builds and shows the custom action dialog from stored preferences, then writes the user's
 * choices back when OK is tapped. It reads the name, the URL and the set of enabled type codes. It
 * adds one checkbox per ParsedResultType to the layout's type list. The OK click reads every field
 * and checkbox, stores them in one editor, dismisses the dialog and asks the owner to redraw.
 */
package app.result;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lizma.scan.R;

import java.util.HashSet;
import java.util.Set;

import common.PreferencesProvider;
import parsed.ParsedResultType;

/**
 * The custom action dialog: the action's name, its URL template ("{code}" stands for the scanned
 * text) and the result types it is offered for, stored as ParsedResultType codes.
 */
public final class EngineDialogs {

    /** A screen that redraws its rows once a dialog has stored its values. */
    public interface Refreshable {
        void refresh();
    }

    private EngineDialogs() {
    }

    /**
     * Shows the dialog over owner's activity. OK stores the values; a URL left empty or at the
     * http default turns the custom action off. An owner that is Refreshable is then refreshed.
     */
    public static void showDialog(final Fragment owner) {
        final FragmentActivity activity = owner.getActivity();
        final SharedPreferences prefs = PreferencesProvider.getPreferences(activity);
        // The http default serves two purposes: it pre-fills an unset URL, and it is the value
        // that counts as "no URL" on OK.
        final String http = activity.getString(R.string.http);
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_custom_engine_layout, null, false);
        final EditText nameInput = (EditText) view.findViewById(R.id.name);
        final EditText urlInput = (EditText) view.findViewById(R.id.url);
        ViewGroup typeList = (ViewGroup) view.findViewById(R.id.types);
        nameInput.setVisibility(View.VISIBLE);
        typeList.setVisibility(View.VISIBLE);
        urlInput.setHint(R.string.custom_action_explain);

        nameInput.setText(prefs.getString("g_preferences_custom_url_name", ""));
        String url = prefs.getString("g_preferences_custom_url_string", "");
        // An empty stored URL is shown as the http default, so the user starts typing after the
        // scheme.
        urlInput.setText("".equals(url) ? http : url);

        // No stored set means every type.
        Set<String> stored = prefs.getStringSet("g_preferences_show_custom_url_type", null);
        // The labels are read by the same index as ParsedResultType.values(). The array must
        // therefore list the types in enum order, with at least one entry per type.
        String[] typeNames = activity.getResources().getStringArray(R.array.custom_action_types);
        final ParsedResultType[] types = ParsedResultType.values();
        final CheckBox[] boxes = new CheckBox[types.length];
        for (int i = 0; i < types.length; i++) {
            boxes[i] = new CheckBox(activity);
            boxes[i].setText(typeNames[i]);
            // With nothing stored every box starts checked. Once a set is stored, only the codes
            // in it are checked.
            boxes[i].setChecked(stored == null || stored.contains(types[i].getCode()));
            typeList.addView(boxes[i]);
        }

        // Only Cancel is a dialog button. OK is a view inside the inflated layout, so its listener
        // has to dismiss the dialog itself.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.custom_action)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .create();
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlText = "" + urlInput.getText();
                // The name is trimmed, so a name of only spaces counts as empty. An empty name is
                // stored as the custom_action title instead.
                String name = ("" + nameInput.getText()).trim();
                // When no box is checked, an empty set is stored. That differs from no set at all:
                // after this, no type starts checked when the dialog opens again.
                Set<String> codes = new HashSet<>();
                for (int i = 0; i < types.length; i++) {
                    if (boxes[i].isChecked()) {
                        codes.add(types[i].getCode());
                    }
                }
                SharedPreferences.Editor editor = prefs.edit()
                        .putString("g_preferences_custom_url_name", "".equals(name) ? activity.getString(R.string.custom_action) : name)
                        .putString("g_preferences_custom_url_string", urlText)
                        .putStringSet("g_preferences_show_custom_url_type", codes);
                // This only ever turns the action off; a valid URL leaves the show flag as it was.
                // The URL text itself is stored either way.
                if ("".equals(urlText) || http.equals(urlText)) {
                    editor.putBoolean("g_preferences_show_custom_url", false);
                }
                // apply writes asynchronously. refresh below still sees the new values, because
                // SharedPreferences updates its in-memory copy right away.
                editor.apply();
                dialog.dismiss();
                if (owner instanceof Refreshable) {
                    ((Refreshable) owner).refresh();
                }
            }
        });
        dialog.show();
    }
}
