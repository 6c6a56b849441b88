/*
 * Applies the name typed in the rename dialog. Blank or whitespace-only input changes nothing.
 * Otherwise the trimmed name is stored for the fragment's record, while the fragment's customName
 * and the title view take the text as typed.
 */
package app.qrgen.ui;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameConfirmListener implements DialogInterface.OnClickListener {
    final ShowRenameDialogListener owner;
    final EditText input;
    RenameConfirmListener(ShowRenameDialogListener owner, EditText input){
        this.owner = owner;
        this.input = input;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String name = input.getText().toString();
        if(name != null){
            if(name.trim().equals(""))
                return;
            history.BulkResultStore.rename(owner.fragment.getActivity(), owner.fragment.recordId, name.trim());
            owner.fragment.customName = name;
            if(!"".equals(name)){
                owner.titleView.setText(owner.fragment.customName);
            }
        }
    }
}
