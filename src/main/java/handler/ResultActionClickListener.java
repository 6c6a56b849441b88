/*
 * Ties one result item and one action id to a view click. Each click runs the action, then passes
 * the click to the optional extra listener.
 */
package handler;

import android.view.View;

/**
 * Runs one action of a result item on click, then tells the extra listener.
 */
public class ResultActionClickListener implements View.OnClickListener {
    private final ResultItem item;
    private final int actionId;
    private final View.OnClickListener extra;

    public ResultActionClickListener(ResultItem item, int actionId, View.OnClickListener extra) {
        this.item = item;
        this.actionId = actionId;
        this.extra = extra;
    }

    @Override
    public void onClick(View v) {
        // The action runs first, so the extra listener runs after the intent is started or the
        // text copied. A null extra is skipped.
        item.performAction(actionId);
        if (extra != null) {
            extra.onClick(v);
        }
    }
}
