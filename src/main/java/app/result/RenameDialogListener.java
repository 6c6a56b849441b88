/*
 * Applies a rename when the dialog's OK button is pressed. A name that is blank after trimming is
 * ignored. Otherwise the trimmed name is written to the history row at the fragment's historyId,
 * and the untrimmed text becomes the fragment's customName and the shown name.
 */
package app.result;

import android.content.DialogInterface;
import android.widget.EditText;

import history.BulkResultStore;

class RenameDialogListener implements DialogInterface.OnClickListener {
    final RenameClickListener renameClickListener;
    final EditText text;

    RenameDialogListener(RenameClickListener renameClickListener, EditText text) {
        this.renameClickListener = renameClickListener;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String customName = text.getText().toString();
        if (customName != null && !customName.trim().equals("")) {
            BulkResultStore.rename(renameClickListener.resultFragment.getActivity(), renameClickListener.resultFragment.historyId, customName.trim());
            renameClickListener.resultFragment.customName = customName;
            if (!"".equals(customName)) {
                renameClickListener.nameView.setText(renameClickListener.resultFragment.customName);
            }
            // resultText is refreshed through getDisplayName so later share or save exports carry
            // the new name.
            renameClickListener.resultFragment.resultText = renameClickListener.resultFragment.getDisplayName(renameClickListener.item);
        }
    }
}
