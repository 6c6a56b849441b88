/*
 * Opens a rename dialog when the rename mark is tapped. The dialog holds an edit field, prefilled
 * with the fragment's current custom name and hinted with the item's type label. The OK button
 * hands that field to a RenameDialogListener, and Cancel only dismisses. The fragment, item and
 * name view are kept in fields so that listener can reach them.
 */
package app.result;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lizma.scan.R;

import handler.ResultItem;

class RenameClickListener implements View.OnClickListener {
    final ResultFragment resultFragment;
    final ResultItem item;
    final TextView nameView;

    RenameClickListener(ResultFragment resultFragment, ResultItem resultItem, TextView nameView) {
        this.resultFragment = resultFragment;
        this.item = resultItem;
        this.nameView = nameView;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(resultFragment.getActivity());
        View dialogView = resultFragment.getLayoutInflater().inflate(R.layout.edit_name_field, null);
        builder.setView(dialogView);
        final EditText text = (EditText) dialogView.findViewById(R.id.name);
        // A stored history row can leave customName null, so the field falls back to empty and the
        // type-label hint shows instead.
        text.setText(resultFragment.customName != null ? resultFragment.customName : "");
        text.setHint(resultFragment.getResources().getString(item.getTypeLabel()));
        builder.setPositiveButton(R.string.ok, new RenameDialogListener(this, text));
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
