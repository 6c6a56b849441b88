/*
 * Lets the user edit the custom search engine string in a small dialog and stores it in shared
 * preferences, then sets the saved search engine selection to match. showIn attaches one instance
 * to a parent fragment's child fragment manager. onCreateDialog pre-fills the field and wires the
 * OK button, which writes both preference keys and dismisses. On dismissal the parent fragment is
 * told through DismissListener when it implements that interface.
 */
package app.result;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lizma.scan.R;

import common.PreferencesProvider;

public class CustomEngineDialog extends DialogFragment {

    /**
     * Returns the shown dialog, or null when parent is null or a dialog with TAG is already in the
     * child fragment manager, so repeated taps open at most one copy.
     */
    public static CustomEngineDialog showIn(final Fragment parent) {
        if (parent != null) {
            final FragmentManager childFragmentManager = parent.getChildFragmentManager();
            if(childFragmentManager.findFragmentByTag(TAG)==null) {
                CustomEngineDialog dialog=CustomEngineDialog.newInstance();
                dialog.setArguments(new Bundle());
                dialog.setCancelable(true);
                // Showing it in the child fragment manager makes parent the parent fragment, which
                // onDismiss relies on to reach DismissListener.
                dialog.show(parent.getChildFragmentManager(), TAG);

                return dialog;
            }
        }
        return null;
    }

    public static CustomEngineDialog newInstance() {
        CustomEngineDialog fragment = new CustomEngineDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CustomEngineDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);


    }


    EditText urlInput;


    public final static String TAG= CustomEngineDialog.class.getName();
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)).setCancelable(true).create();
        final SharedPreferences prefs= PreferencesProvider.getPreferences(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_custom_engine_layout, null, false);
        urlInput=(EditText)view.findViewById(R.id.url);
        Button button=(Button)view.findViewById(R.id.ok);
        urlInput.setText(prefs.getString("g_preferences_search_engine_custom_string",""));

        // An empty stored string is replaced by the http prefix string as a starting point. The OK
        // handler treats that prefix alone the same as empty.
        if("".equals(""+urlInput.getText())){
            urlInput.setText(getResources().getString(R.string.http));
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Concatenating with "" turns the editable text into a String that is never null.
                final String userText=""+urlInput.getText();
                prefs.edit().putString("g_preferences_search_engine_custom_string",userText
                ).apply();

                //if nothing was entered or only the "http://" default is left, move the selection off the custom engine
                if("".equals(userText) || getResources().getString(R.string.http).equals(userText) ){
                    // The custom engine is the last entry of search_engines. With five entries, a
                    // stored selection of 4 is reset to 0, while any other selection is left as it
                    // is.
                    if (prefs.getInt("g_preferences_search_engine_selection", 0) == getResources().getStringArray(R.array.search_engines).length - 1) {
                        prefs.edit().putInt("g_preferences_search_engine_selection", 0).apply();
                    }
                } else //if not, make the custom engine item the selected one
                {
                    // A real address always makes the last entry, the custom engine, the
                    // selection, whatever was selected before.
                    prefs.edit().putInt("g_preferences_search_engine_selection", getResources().getStringArray(R.array.search_engines).length - 1).apply();
                }

                dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setView(view);

        return dialog;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only a parent fragment that implements DismissListener is told; any other parent gets no
        // callback.
        if(getParentFragment()!=null && getParentFragment() instanceof DismissListener) {
            ((DismissListener) getParentFragment()).onDismissed();
        }
        super.onDismiss(dialog);
    }

    public interface DismissListener{
        void onDismissed();
    }
}
