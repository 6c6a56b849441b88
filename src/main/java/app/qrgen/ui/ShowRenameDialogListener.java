/*
 * Opens the rename dialog for the fragment's record. The edit field starts with the current custom
 * name and shows the template title from getHintText as its hint. Save hands the field to
 * RenameConfirmListener, which reads the fragment and titleView fields kept here; Cancel only
 * dismisses the dialog.
 */
package app.qrgen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lizma.scan.R;

class ShowRenameDialogListener implements View.OnClickListener{

    final QrCreateFragment fragment;
    final TextView titleView;
    ShowRenameDialogListener(QrCreateFragment fragment, TextView titleView){
        this.fragment = fragment;
        this.titleView = titleView;
    }
    @Override
    public void onClick(View view) {
        final AlertDialog.Builder renameDialog = new AlertDialog.Builder(fragment.getActivity());
        LayoutInflater inflater = fragment.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.custom_rename_dialog, null);
        renameDialog.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.custom_name_edittext);
        String name = fragment.customName;
        // customName can be null after reading a stored record, so the field starts empty in that
        // case.
        if(name == null)
            name = "";
        editText.setText(name);
        editText.setHint(fragment.getHintText());
        renameDialog.setPositiveButton(R.string.save_title, new RenameConfirmListener(this, editText));
        renameDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
        );
        renameDialog.show();
    }
}
