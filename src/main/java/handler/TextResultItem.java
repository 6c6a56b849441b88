/*
 * Turns a plain-text scan into a result item with two actions, a web search and a copy. getActions
 * hands out the ids SEARCH and COPY, and performAction gets one of them back and applies it to the
 * display text from the base class; any other id does nothing.
 */
package handler;

import android.content.Context;

import com.google.zxing.client.result.ParsedResult;
import com.lizma.scan.R;

import parsed.ParsedResultType;
import scan.ScanResult;

/**
 * Plain text: web search, copy.
 */
public class TextResultItem extends ResultItem {
    /**
     * Action ids. performAction compares against these, so they must stay equal to the ids given
     * in getActions.
     */
    private static final int SEARCH = 0;
    private static final int COPY = 1;

    public TextResultItem(Context context, ScanResult result, ParsedResult parsedResult) {
        super(context, result, parsedResult, ParsedResultType.TEXT);
    }

    @Override
    public int getTypeLabel() {
        return R.string.result_type_text;
    }

    @Override
    public int getIcon() {
        return R.drawable.result_type_text;
    }

    @Override
    public ResultAction[] getActions() {
        return new ResultAction[]{
                new ResultAction(R.drawable.result_action_search, R.string.result_action_search, SEARCH, ResultAction.TYPE_PLAIN),
                new ResultAction(R.drawable.result_action_copy, R.string.result_action_copy, COPY, ResultAction.TYPE_COPY)
        };
    }

    @Override
    public void performAction(int actionId) {
        String text = String.valueOf(getDisplayContents());
        if (actionId == SEARCH) {
            searchText(text);
        } else if (actionId == COPY) {
            copy(text);
        }
    }
}
